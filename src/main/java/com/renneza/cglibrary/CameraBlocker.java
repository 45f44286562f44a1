package com.renneza.cglibrary;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renneza.guardproject.widget.HomeScreenWidget;

/**
 * The camera block. The user's wish is stored as "camDisabled"; setBlocked changes only the
 * device policy (BackgroundService lifts it for whitelisted apps and re-asserts it for others),
 * which needs an active device admin.
 */
public class CameraBlocker {

    public static boolean isBlocked(Context context) {
        return new PrefStore(context).getBoolean("camDisabled", false);
    }

    public static void setBlocked(Context context, boolean blocked) {
        if (DeviceAdminUtil.isAdminActive(context))
            DeviceAdminUtil.getPolicyManager(context).setCameraDisabled(DeviceAdminUtil.getAdminComponent(context), blocked);
    }

    /**
     * Applies the stored wish to the device policy again and redraws the newer home-screen widget.
     */
    public static void applyBlock(Context context) {
        setBlocked(context, isBlocked(context));
        HomeScreenWidget.update(context, isBlocked(context));
    }

    /**
     * Applies the stored wish and tells the open screens ("com.renneza.cglibrary.update.gui").
     */
    public static void refresh(Context context) {
        applyBlock(context);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.renneza.cglibrary.update.gui"));
    }
}
