/*
 * Holds one installed app's display data for a list. Label, package name and icon are fixed at
 * construction, and so is the recommended flag; whitelisted is the only value a setter can change
 * afterwards. The Context constructor resolves label and icon through the PackageManager, then
 * hands everything to the plain constructor.
 */
package com.renneza.guardproject.utility.object;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

/**
 * One app of the whitelist screen: label, package, icon and its two states.
 */
public class App {
    private String label;
    private String packageName;
    private Drawable icon;
    private boolean whitelisted;
    private boolean recommended;

    public App(Context context, ApplicationInfo applicationInfo, boolean whitelisted, boolean recommended) {
        // The label is loaded as a CharSequence and flattened to a String here, so later reads
        // need no PackageManager lookup.
        this(applicationInfo.loadLabel(context.getPackageManager()).toString(), applicationInfo.packageName,
                applicationInfo.loadIcon(context.getPackageManager()), whitelisted, recommended);
    }

    public App(String label, String packageName, Drawable icon, boolean whitelisted, boolean recommended) {
        this.label = label;
        this.packageName = packageName;
        this.icon = icon;
        this.whitelisted = whitelisted;
        this.recommended = recommended;
    }

    public boolean isWhitelisted() {
        return whitelisted;
    }

    public void setWhitelisted(boolean whitelisted) {
        this.whitelisted = whitelisted;
    }

    public boolean isRecommended() {
        return recommended;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }
}
