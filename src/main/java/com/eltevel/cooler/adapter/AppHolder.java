/*
 * Holds four lists (package names, titles, icons and sizes) that are set by the constructor and
 * returned by getters. The lists are stored by reference, so later changes the caller makes to
 * them show through the getters.
 */
package com.eltevel.cooler.adapter;

import android.graphics.drawable.Drawable;

import java.util.List;

public class AppHolder {

    List<String> APP_TITLE;

    List<Drawable> APP_ICON;
    List<String> APP_SIZE;
    List<String> PACKAGE_NAME;


    /**
     * The parameter order is package, title, icon, size, which differs from the field declaration
     * order, so callers must pass the lists in this order.
     */
    public AppHolder(List<String> PACKAGE_NAME, List<String> APP_TITLE, List<Drawable> APP_ICON, List<String> APP_SIZE) {
        this.PACKAGE_NAME = PACKAGE_NAME;

        this.APP_TITLE = APP_TITLE;

        this.APP_ICON = APP_ICON;
        this.APP_SIZE = APP_SIZE;
    }

    public List<String> getAppSize() {
        return APP_SIZE;
    }

    public List<String> getPackageName() {
        return PACKAGE_NAME;
    }


    public List<String> getAppTitle() {
        return APP_TITLE;
    }

    public List<Drawable> getAppIcon() {
        return APP_ICON;
    }

}
