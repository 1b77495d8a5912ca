package com.jalnolix.mondo.model;

import android.graphics.drawable.Drawable;

/**
 * One row of the navigation drawer. The heading is the row's fixed key (BIBLIOTEK, BUTIK, ...);
 * icon and navigation symbol may be null.
 */
public class DrawerItem {

    private String title;
    private Drawable icon;
    private String heading;
    private Drawable navigationSymbol;

    public DrawerItem(String title, Drawable icon, String heading, Drawable navigationSymbol) {
        this.title = title;
        this.icon = icon;
        this.heading = heading;
        this.navigationSymbol = navigationSymbol;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getHeading() {
        return heading;
    }

    public Drawable getNavigationSymbol() {
        return navigationSymbol;
    }
}
