/*
 * Covers the DeepDetective screen and the BackgroundService watch it controls. The first test
 * presses the toggle with usage access off and then on, checking the dialog, the stored
 * enable_deepdetective flag and the service start and stop, and then compares the lite and full
 * screens around grantPro. The second installs apps and adds usage stats so the running service
 * sees different apps in front in turn, then checks the camera policy, posted notifications,
 * BlockHistory records and the app detail screen's allowed count. Each bringToFront and preference
 * write carries into the next step.
 */
package com.renneza.cglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.renneza.guardproject.activity.ActivityAppDisplay;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/** The lite screen and the foreground watch (BackgroundService) it starts. */
public class DeepDetectiveTest extends CglTestBase {

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Puts the app in front (usage stats) and lets the watch take its next look. */
    private long lastUsed;

    private void bringToFront(String packageName) {
        // The watch keys usage stats by last-used time: each app in front gets a later one.
        long now = lastUsed = Math.max(System.currentTimeMillis(), lastUsed + 1);
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName(packageName).setFirstTimeStamp(now - 1000).setLastTimeStamp(now + 3600000).setLastTimeUsed(now).build());
        // 1100 ms of looper time lets the watch's next scheduled look run before the test checks
        // its effect.
        idleFor(1100);
    }

    @Test
    public void toggleAsksForUsageAccessThenStartsAndStopsTheWatch() throws Exception {
        setUsageAccess(false);
        PrefStore prefs = new PrefStore(app);
        prefs.putBoolean("enable_deepdetective", false);
        Activity screen = Robolectric.buildActivity(DeepDetective.class).setup().get();
        assertEquals(app.getString(R.string.dd_text_lite), text(screen, R.id.info));
        View toggle = screen.findViewById(R.id.b_deepdetective);
        toggle.performClick();
        assertEquals(app.getString(R.string.use_dd), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Without usage access the toggle only shows the explanation dialog and leaves the flag
        // false.
        assertFalse(prefs.getBoolean("enable_deepdetective", true));

        setUsageAccess(true);
        toggle.performClick();
        assertTrue(prefs.getBoolean("enable_deepdetective", false));
        // Turning on starts BackgroundService and turning off stops it; the @Before drain keeps
        // other started services out of this queue.
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.dd_status_enabled), text(screen, R.id.tv_status));
        toggle.performClick();
        assertFalse(prefs.getBoolean("enable_deepdetective", true));
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        grantPro();
        Activity full = Robolectric.buildActivity(DeepDetective.class).setup().get();
        assertEquals(app.getString(R.string.dd_text), text(full, R.id.info));
        assertEquals(View.GONE, full.findViewById(R.id.lite).getVisibility());
    }

    @Test
    public void watchLiftsTheBlockForWhitelistedAppsReassertsItAndNotifiesCameraApps() throws Exception {
        grantAdmin();
        install("com.example.white", "White", false, true);
        install("com.example.syscam", "SysCam", true, true);
        install("com.example.cam", "Cam", false, true);
        new ObjectStore(app).putList("whitelisted_apps", new ArrayList<>(Arrays.asList("com.example.white")));
        new PrefStore(app).putBoolean("camDisabled", true);
        CameraBlocker.refresh(app);
        // Created and started directly so the watch is running before any app is brought to front.
        Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);

        bringToFront("com.example.white");
        // A whitelisted app in front lifts the block even though camDisabled is true.
        assertFalse(cameraDisabled());
        bringToFront("com.example.syscam");
        assertTrue(cameraDisabled());
        // Moving to another camera app re-asserts the block and posts a notification with the
        // blocked_for wording and that app's label.
        assertEquals(app.getString(R.string.blocked_for) + " SysCam.", text(posted("com.example.syscam")));
        bringToFront("com.example.cam"); // lite: system apps only
        assertNull(posted("com.example.cam"));

        // Full version: any camera app; unprotected, the other wording; all recorded.
        grantPro();
        // With protection off, the notification below uses the access_camera wording instead of
        // blocked_for.
        new PrefStore(app).putBoolean("camDisabled", false);
        bringToFront("com.example.white");
        bringToFront("com.example.cam");
        assertEquals("Cam " + app.getString(R.string.access_camera) + ".", text(posted("com.example.cam")));
        assertEquals("com.example.cam", BlockHistory.getLastBlockedPackage(app));
        // Cam, recorded last, heads the day's list ahead of SysCam.
        assertEquals(Arrays.asList("com.example.cam", "com.example.syscam"), BlockHistory.getBlockDay(app, new Date()).blockedPackages);

        // The app detail's "Allowed" counts the lift while protected, not the later look unprotected.
        Activity detail = Robolectric.buildActivity(ActivityAppDisplay.class,
                new Intent(app, ActivityAppDisplay.class).putExtra("package", "com.example.white")).setup().get();
        assertEquals("1", text(detail, R.id.accessAllowed));
    }
}
