package com.renneza.cglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class BackgroundServiceTest extends CglTestBase {

    /** Puts the app in front (usage stats) and lets the service take its next look. */
    private void bringToFront(String packageName) {
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName(packageName).setFirstTimeStamp(now - 1000).setLastTimeStamp(now + 3600000).setLastTimeUsed(now).build());
        idleFor(1100);
    }

    @Test
    public void foregroundAppLiftsOrReassertsTheBlockAndCameraAppsAreNotified() throws Exception {
        grantAdmin();
        install("com.example.white", "White", false, true);
        install("com.example.syscam", "SysCam", true, true);
        install("com.example.cam", "Cam", false, true);
        new ObjectStore(app).putList("whitelisted_apps", new ArrayList<>(Arrays.asList("com.example.white")));
        new PrefStore(app).putBoolean("camDisabled", true);
        CameraBlocker.refresh(app);
        Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);

        bringToFront("com.example.white");
        assertFalse(cameraDisabled());
        bringToFront("com.example.syscam");
        assertTrue(cameraDisabled());
        // The lite version tells only of system apps.
        bringToFront("com.example.cam");

        // The full version tells of any camera app; unprotected, with the other wording.
        grantPro();
        new PrefStore(app).putBoolean("camDisabled", false);
        bringToFront("com.example.white");
        bringToFront("com.example.cam");

        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            texts.add(notification.extras.getString(Notification.EXTRA_TEXT));
        texts.sort(null);
        assertEquals(Arrays.asList("Cam " + app.getString(R.string.access_camera) + ".", app.getString(R.string.blocked_for) + " SysCam."), texts);
        assertEquals("com.example.cam", BlockHistory.getLastBlockedPackage(app));
        assertTrue(BlockHistory.getBlockDay(app, new Date()).blockedPackages.containsAll(Arrays.asList("com.example.cam", "com.example.syscam")));
    }
}
