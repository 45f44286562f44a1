package com.renneza.cglibrary;

import android.graphics.drawable.Drawable;

/**
 * One installed app as the whitelist lists it. The whitelist passes 0, "" and false for the
 * version code, version name and selection, which it does not use.
 */
public class AppEntry {
    private String name;
    private String packageName;
    private Drawable icon;

    public AppEntry(String name, String packageName, int versionCode, Drawable icon, String versionName, boolean selected) {
        this.name = name;
        this.packageName = packageName;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }
}
