/*
 * Runs as a started service that polls the foreground app on a repeating Handler timer, using the
 * "delay" preference as its period (1000 ms by default). Each poll takes the most recently used
 * package from getForegroundPackage and acts only when it differs from the previous one. For apps
 * that are not whitelisted and that request the CAMERA permission, it reports the app through
 * notifyCameraBlocked, subject to version and keyguard checks. notifyCameraBlocked shows a
 * notification and a toast and writes to BlockHistory. Two ignore receivers are registered on
 * start and unregistered on destroy.
 */
package com.renneza.cglibrary;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class BackgroundService extends Service {

    /**
     * Created in onStartCommand and read again on every tick for the next delay.
     */
    private PrefStore settings;

    /**
     * Owns the self-reposting poll runnable; onDestroy removes all of its callbacks, which ends
     * the loop.
     */
    private final Handler handler = new Handler();

    /**
     * Starts as "NULL", the same value getForegroundPackage returns when it finds no stats, so an
     * empty first result is not treated as a change.
     */
    private String lastPackage = "NULL";

    /**
     * On Lollipop and later it reads daily usage stats for a recent window and keys them by
     * last-used time in a TreeMap, so lastKey names the most recently used package. Entries with
     * equal times overwrite each other, and the later one in the list wins. An empty or null list
     * gives "NULL". Older versions return the name of the first running process.
     */
    public static String getForegroundPackage(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService("usagestats");
            long time = System.currentTimeMillis();
            // 1000 * 1000 ms is 1,000,000 ms, about 16.7 minutes back from now.
            List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 1000, time);

            if (appList != null && appList.size() > 0) {
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<>();
                for (UsageStats usageStats : appList) {
                    mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (!mySortedMap.isEmpty()) {
                    return mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                }
            }
            return "NULL";
        } else {

            ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            return am.getRunningAppProcesses().get(0).processName;
        }
    }

    /**
     * Called on every tick but does nothing while the same package stays in front, so each switch
     * to an app is handled once. For a non-whitelisted app it reads the requested permissions and
     * reports only apps that ask for CAMERA.
     */
    private void checkForegroundApp() {
        String packageName = getForegroundPackage(this);

        if (!packageName.equals(lastPackage)) {
            lastPackage = packageName;

            // A whitelisted app lifts an active block, and the history records it as allowed. Any
            // other app re-asserts it and keeps the notification service running.
            if (Whitelist.isWhitelisted(this, packageName)) {
                if (CameraBlocker.isBlocked(this)) {
                    CameraBlocker.setBlocked(this, false);
                    BlockHistory.recordAllowed(this, packageName);
                }
            } else {

                if (CameraBlocker.isBlocked(this)) {
                    CameraBlocker.setBlocked(this, true);
                    NotificationCenter.ensureRunningService(this);
                }

                try {
                    PackageManager pm = this.getPackageManager();

                    PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                    String[] permissions = info.requestedPermissions;

                    // An app that requests no permissions is skipped.
                    if (permissions == null) return;

                    if (Arrays.asList(permissions).contains("android.permission.CAMERA")) {

                        ApplicationInfo appInfo;
                        try {
                            appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                        } catch (final PackageManager.NameNotFoundException e) {
                            appInfo = null;
                        }

                        // The label falls back to unknown_process when the application info cannot
                        // be loaded.
                        final String applicationName = (String) (appInfo != null ?
                                pm.getApplicationLabel(appInfo) : getResources().getString(R.string.unknown_process));

                        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

                        // Full version: reports any camera-requesting app except the system UI,
                        // but not while the keyguard is up and not when it is the package reported
                        // last. If reading the last package throws ArrayIndexOutOfBoundsException,
                        // the same test runs without the repeat check.
                        if ((BaseActivity.isFullVersion(this) || BaseActivity.hasFullVersionLicense(this))) {
                            try {
                                if (!BlockHistory.getLastBlockedPackage(this).equals(packageName) && !packageName.equals("com.android.systemui") && !myKM.inKeyguardRestrictedInputMode()) {
                                    notifyCameraBlocked(applicationName, packageName);
                                }
                            } catch (ArrayIndexOutOfBoundsException e) {
                                if (!myKM.inKeyguardRestrictedInputMode() && !packageName.equals("com.android.systemui")) {
                                    notifyCameraBlocked(applicationName, packageName);
                                }
                            }
                        } else {
                            // Other versions report only system apps, under the same keyguard and
                            // system UI conditions.
                            try {
                                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && !myKM.inKeyguardRestrictedInputMode() && !packageName.equals("com.android.systemui")) {
                                    notifyCameraBlocked(applicationName, packageName);
                                }
                            } catch (NullPointerException e) {
                                // appInfo is null when the application info could not be resolved
                            }
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // lastPackage already holds this name, so the package is not looked at again
                    // until a different app has come to the front in between.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The wording follows the current block: blocked_for plus the label while the camera is
     * blocked, otherwise the label plus access_camera. It then records the package, prunes the
     * history, and stores it as the last reported package, which the repeat check in
     * checkForegroundApp reads.
     */
    private void notifyCameraBlocked(String applicationName, String packageName) {
        if (CameraBlocker.isBlocked(this)) {
            NotificationCenter.postNotification(this, getResources().getString(R.string.blocked_for) + " " + applicationName + ".", packageName);
            ToastHelper.show(this, getResources().getString(R.string.blocked_for) + " " + applicationName);
        } else {
            NotificationCenter.postNotification(this, applicationName + " " + getResources().getString(R.string.access_camera) + ".", packageName);
            ToastHelper.show(this, applicationName + " " + getResources().getString(R.string.access_camera));
        }

        BlockHistory.recordPackage(this, packageName);
        BlockHistory.prune(this);
        BlockHistory.updateLastBlocked(this, packageName);

        // The current day's record; inserting at index 0 keeps the newest package first.
        BlockHistory.BlockDay blockDay = BlockHistory.getBlockDay(this, new Date());
        blockDay.blockedPackages.add(0, packageName);
        BlockHistory.saveBlockDay(this, blockDay);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Kept as fields so that onDestroy unregisters the same instances onStartCommand registered.
     */
    private IgnoreTodayReceiver ignoreTodayReceiver = new IgnoreTodayReceiver();
    private IgnoreAlwaysReceiver ignoreAlwaysReceiver = new IgnoreAlwaysReceiver();

    @Override
    public void onDestroy() {
        super.onDestroy();

        handler.removeCallbacksAndMessages(null);

        unregisterReceiver(ignoreTodayReceiver);
        unregisterReceiver(ignoreAlwaysReceiver);
    }

    /**
     * On Tiramisu and later it registers with RECEIVER_NOT_EXPORTED, so only broadcasts from this
     * app are delivered; older versions have no such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Every call registers both receivers and posts a fresh runnable. The runnable reposts itself
     * after each check and reads the delay anew, so a changed preference takes effect on the next
     * tick.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        settings = new PrefStore(this);

        registerAppReceiver(ignoreTodayReceiver, new IntentFilter("com.android.cglibrary.ignore_today"));
        registerAppReceiver(ignoreAlwaysReceiver, new IntentFilter("com.android.cglibrary.ignore_always"));

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkForegroundApp();
                handler.postDelayed(this, settings.getInt("delay", 1000));
            }
        }, settings.getInt("delay", 1000));

        // START_STICKY lets the system recreate the service after it is killed, which runs
        // onStartCommand again.
        return START_STICKY;
    }
}
