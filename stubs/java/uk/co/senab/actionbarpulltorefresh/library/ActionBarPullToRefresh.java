/*
 * Stand-in for ActionBar-PullToRefresh's ActionBarPullToRefresh, not the real library: collects
 * the setup and hands it to the PullToRefreshLayout, which moves the given view group's children
 * into itself and takes their place.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static class SetupWizard {
        private ViewGroup mInsertInto;
        private Options mOptions = Options.create().build();
        private View[] mPullableViews = new View[0];
        private OnRefreshListener mListener;

        public SetupWizard insertLayoutInto(ViewGroup viewGroup) {
            mInsertInto = viewGroup;
            return this;
        }

        public SetupWizard options(Options options) {
            mOptions = options;
            return this;
        }

        /**
         * Null entries are skipped (a list without an empty view passes one).
         */
        public SetupWizard theseChildrenArePullable(View... views) {
            mPullableViews = views;
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            mListener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            layout.setup(mInsertInto, mOptions, mPullableViews, mListener);
        }
    }
}
