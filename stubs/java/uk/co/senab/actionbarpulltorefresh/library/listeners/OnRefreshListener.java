/*
 * Stand-in for ActionBar-PullToRefresh's OnRefreshListener, not the real library: told when a
 * pull on a pullable view starts a refresh.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    /**
     * @param view the pullable view that was pulled
     */
    void onRefreshStarted(View view);
}
