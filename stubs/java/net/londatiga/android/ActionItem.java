/*
 * Stand-in for the QuickAction library's ActionItem (net.londatiga.android), not the real
 * library: one entry of a QuickAction popup, an id and a title.
 */
package net.londatiga.android;

public class ActionItem {

    private final int mActionId;
    private final String mTitle;

    public ActionItem(int actionId, String title) {
        mActionId = actionId;
        mTitle = title;
    }

    int getActionId() {
        return mActionId;
    }

    String getTitle() {
        return mTitle;
    }
}
