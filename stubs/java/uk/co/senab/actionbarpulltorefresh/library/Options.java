/*
 * Stand-in for ActionBar-PullToRefresh's Options, not the real library: only the pull distance
 * needed to start a refresh, as a fraction of the layout's height.
 */
package uk.co.senab.actionbarpulltorefresh.library;

public class Options {

    final float scrollDistance;

    private Options(float scrollDistance) {
        this.scrollDistance = scrollDistance;
    }

    public static Builder create() {
        return new Builder();
    }

    public static class Builder {
        private float mScrollDistance = 0.5f;

        /**
         * The header of this stand-in never minimizes, so there is nothing to turn off.
         */
        public Builder noMinimize() {
            return this;
        }

        public Builder scrollDistance(float scrollDistance) {
            mScrollDistance = scrollDistance;
            return this;
        }

        public Options build() {
            return new Options(mScrollDistance);
        }
    }
}
