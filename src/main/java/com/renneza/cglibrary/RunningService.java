package com.renneza.cglibrary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Keeps the status notification (id 536787) telling whether the camera is protected. It is redrawn
 * on the local broadcast "com.renneza.cglibrary.update.runningservice". While protection is off and
 * auto-protection ("savekey_autotoggle") is on, protection is turned back on after
 * "savekey_autotoggletime" ms.
 */
public class RunningService extends Service {

    public static final int NOTIFICATION_ID = 536787;
    public static final String ACTION_UPDATE = "com.renneza.cglibrary.update.runningservice";

    private final Handler handler = new Handler();
    private PrefStore prefs;
    private boolean autoProtectPending = false;

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }
    };

    private final Runnable autoProtect = new Runnable() {
        @Override
        public void run() {
            autoProtectPending = false;
            // The stored wish is written first, so the screens that refresh read the new state.
            if (!CameraBlocker.isBlocked(RunningService.this) && isAutoProtectionOn() && DeviceAdminUtil.isAdminActive(RunningService.this)) {
                prefs.putBoolean("camDisabled", true);
                CameraBlocker.setBlocked(RunningService.this, true);
                CameraBlocker.refresh(RunningService.this);
            }
            update();
        }
    };

    /**
     * The pref defaults as the settings screen shows it: on only in the pro package.
     */
    private boolean isAutoProtectionOn() {
        return prefs.getBoolean("savekey_autotoggle", getPackageName().equals(BaseActivity.PRO_PACKAGE_NAME));
    }

    /**
     * Creates the channel once on API 26 and later and returns its id.
     */
    private static String createChannel(Context context, String id, int name, int importance, boolean sound) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id, context.getString(name), importance);
            if (!sound)
                channel.setSound(null, null);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return id;
    }

    /**
     * The channel of Deep Detective's notifications; the sound setting picks the one with or
     * without sound.
     */
    public static String notificationChannel(Context context, boolean sound) {
        return createChannel(context, sound ? "deep_detective" : "deep_detective_silent", R.string.notification_channel, NotificationManager.IMPORTANCE_DEFAULT, sound);
    }

    private Notification buildNotification(boolean isProtected) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, createChannel(this, "protection_status", R.string.status_channel, NotificationManager.IMPORTANCE_LOW, false))
                .setSmallIcon(isProtected ? R.drawable.ic_widget_protected : R.drawable.ic_widget_unprotected)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(isProtected ? R.string.cam_protected : R.string.cam_unprotected))
                .setOngoing(true);

        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null)
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        return builder.build();
    }

    /**
     * Redraws the notification and starts or stops the auto-protection timer. A timer already
     * running keeps its time, so redraws while protection stays off do not put it back.
     */
    private void update() {
        boolean isProtected = CameraBlocker.isBlocked(this);

        startForeground(NOTIFICATION_ID, buildNotification(isProtected));

        if (!isProtected && isAutoProtectionOn()) {
            if (!autoProtectPending) {
                autoProtectPending = true;
                handler.postDelayed(autoProtect, prefs.getInt("savekey_autotoggletime", Settings.autoProtectTimes[0]));
            }
        } else {
            autoProtectPending = false;
            handler.removeCallbacks(autoProtect);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new PrefStore(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter(ACTION_UPDATE));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        update();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(autoProtect);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
