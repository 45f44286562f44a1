package com.renneza.cglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RunningServiceTest extends CglTestBase {

    private static String status(Service service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    /** What the screens, the widget and the watch do after changing the protection. */
    private void changeProtection(PrefStore prefs, boolean on) {
        prefs.putBoolean("camDisabled", on);
        NotificationCenter.ensureRunningService(app);
        idle();
    }

    @Test
    public void statusNotificationFollowsProtectionAndAutoProtectionTurnsItBackOn() {
        grantAdmin();
        PrefStore prefs = new PrefStore(app);
        Service service = Robolectric.buildService(RunningService.class).create().startCommand(0, 1).get();
        assertEquals(536787, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.cam_unprotected), status(service));

        // From now on the service runs, so ensureRunningService sends it the redraw broadcast.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, RunningService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        changeProtection(prefs, true);
        assertEquals(app.getString(R.string.cam_protected), status(service));

        // Auto-protection after 10 minutes, told to the open screens.
        List<Intent> guiUpdates = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                guiUpdates.add(intent);
            }
        }, new IntentFilter("com.renneza.cglibrary.update.gui"));
        prefs.putBoolean("savekey_autotoggle", true);
        prefs.putInt("savekey_autotoggletime", 600000);
        changeProtection(prefs, false);
        assertEquals(app.getString(R.string.cam_unprotected), status(service));
        idleFor(590000);
        assertFalse(prefs.getBoolean("camDisabled", false));
        idleFor(20000);
        assertTrue(prefs.getBoolean("camDisabled", false));
        assertTrue(cameraDisabled());
        assertEquals(1, guiUpdates.size());
        assertEquals(app.getString(R.string.cam_protected), status(service));

        // Without auto-protection it stays off.
        prefs.putBoolean("savekey_autotoggle", false);
        changeProtection(prefs, false);
        idleFor(3600000);
        assertFalse(prefs.getBoolean("camDisabled", false));
    }
}
