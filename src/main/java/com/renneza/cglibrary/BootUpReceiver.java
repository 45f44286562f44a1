/*
 * Reacts to BOOT_COMPLETED by restoring the camera protection chosen by the "autorun_boot"
 * preference. It does this only when the full version or boot start is allowed and the app has
 * launched before. With autorun on, it marks the detective enabled, starts it and blocks the
 * camera; with autorun off, it marks the detective off and unblocks. applyCameraState changes the
 * block only when device admin is active, and records it in "camDisabled". It reapplies the block
 * and starts the notification service in both cases.
 */
package com.renneza.cglibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class BootUpReceiver extends BroadcastReceiver {

    public void applyCameraState(Context context, PrefStore settings, Boolean state) {

        if (DeviceAdminUtil.isAdminActive(context)) {
            CameraBlocker.setBlocked(context, state);

            settings.putBoolean("camDisabled", state);
            ToastHelper.show(context, context.getResources().getString(state ? R.string.cam_protected : R.string.cam_unprotected));
        } else {
            ToastHelper.show(context, context.getResources().getString(R.string.change_impossible));

            Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            context.startActivity(appIntent);
            Toast.makeText(context, context.getResources().getString(R.string.change_impossible), Toast.LENGTH_LONG).show();
        }

        CameraBlocker.applyBlock(context);

        NotificationCenter.ensureRunningService(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && (BaseActivity.isFullVersion(context) || BaseActivity.isBootStartAllowed(context))) {
            PrefStore settings = new PrefStore(context.getApplicationContext());
            DeepDetective detective = new DeepDetective();

            // firstLaunch defaults to true, so nothing happens until the app has stored false for
            // it.
            if (!settings.getBoolean("firstLaunch", true)) {

                if (settings.getBoolean("autorun_boot", true)) {
                    settings.putBoolean("enable_deepdetective", true);
                    detective.enableDetective(context, true);

                    applyCameraState(context, settings, true);
                } else {
                    settings.putBoolean("enable_deepdetective", false);

                    applyCameraState(context, settings, false);
                }
            }
        }
    }
}
