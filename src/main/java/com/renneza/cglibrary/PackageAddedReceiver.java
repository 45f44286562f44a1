/*
 * Reacts to a package-added broadcast. It continues only when pro or the detective feature is
 * unlocked, the "enable_deepdetective" setting is on (default true), and DeepDetective reports its
 * service running. It then reads the new package's requested permissions. If they include the
 * camera permission, it resolves the app's label, posts a notification unless the screen is
 * locked, records the package in BlockHistory at the front of today's block list, and shows a
 * toast.
 */
package com.renneza.cglibrary;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.Arrays;
import java.util.Date;

public class PackageAddedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        // An update of an installed package sends the same action with EXTRA_REPLACING set.
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            if (BaseActivity.isProVersion(context) || BaseActivity.isDetectiveUnlocked(context)) {
                final PrefStore prefStore = new PrefStore(context.getApplicationContext());
                final DeepDetective deepDetective = new DeepDetective();
                if (prefStore.getBoolean("enable_deepdetective", true) && deepDetective.isServiceRunning(context.getApplicationContext())) {
                    Uri uri = intent.getData();
                    // The broadcast data is a package: URI, whose scheme-specific part is the
                    // package name.
                    String packageName = uri.getEncodedSchemeSpecificPart();

                    try {
                        PackageManager pm = context.getPackageManager();
                        // GET_PERMISSIONS is what fills requestedPermissions; the array is null
                        // when the package requests none, which the check below handles.
                        PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);

                        String[] permissions = packageInfo.requestedPermissions;
                        if (permissions != null)
                            if (Arrays.asList(permissions).contains("android.permission.CAMERA")) {
                                ApplicationInfo applicationInformation;
                                // If the label lookup fails, the name falls back to the
                                // unknown_process string instead of ending the handling.
                                try {
                                    applicationInformation = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                                } catch (final PackageManager.NameNotFoundException e) {
                                    applicationInformation = null;
                                }
                                final String applicationName =
                                        (String) (applicationInformation != null ? pm.getApplicationLabel(applicationInformation) : context.getResources().getString(AppResources.ResStrings.unknown_process));

                                KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                                // When the keyguard is up, only the notification is skipped; the
                                // install is still recorded and the toast still shows.
                                if (!km.inKeyguardRestrictedInputMode()) {
                                    NotificationCenter.postNotification(context, context.getResources().getString(AppResources.ResStrings.new_app) + " " + applicationName + ".", packageName);
                                }

                                // Prune runs before the package is recorded and before today's day
                                // is read and saved.
                                BlockHistory.prune(context);
                                BlockHistory.recordPackage(context, packageName);
                                BlockHistory.BlockDay day = BlockHistory.getBlockDay(context, new Date());
                                // Inserting at index 0 puts the newest install at the front of the
                                // day's list.
                                day.blockedPackages.add(0, packageName);
                                BlockHistory.saveBlockDay(context, day);
                                ToastHelper.show(context.getApplicationContext(), context.getResources().getString(AppResources.ResStrings.new_app) + " " + applicationName);
                            }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
