/*
 * Drives three of the app's receivers: the boot receiver, the package-added receiver and the
 * home-screen widget provider. Each test first sets admin, pro or preference state through the
 * base class helpers. It then delivers an intent and runs the main looper with idle(). Finally it
 * checks the preference store, the camera state, the services started or stopped, and the latest
 * toast.
 */
package com.renneza.cglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renneza.guardproject.widget.HomeScreenWidgetTest;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Date;

public class ReceiversTest extends CglTestBase {

    @Test
    public void bootRestoresProtectionAndTheWatchForPro() throws Exception {
        grantAdmin();
        PrefStore prefs = new PrefStore(app);
        prefs.putBoolean("firstLaunch", false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // With admin rights but no pro edition, the boot broadcast starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());

        // Once pro is granted, the same broadcast sets camDisabled and blocks the camera.
        // getNextStartedService pops the started services in order, so BackgroundService must have
        // been started before RunningService.
        grantPro();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(prefs.getBoolean("camDisabled", false));
        assertTrue(cameraDisabled());
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(RunningService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.cam_protected), ShadowToast.getTextOfLatestToast());

        // With start at boot off the camera is freed, and the message says so.
        prefs.putBoolean("autorun_boot", false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertFalse(cameraDisabled());
        assertEquals(app.getString(R.string.cam_unprotected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newAppWithCameraIsNotifiedAndRecorded() throws Exception {
        grantPro();
        // Reports BackgroundService to the activity manager shadow as running, so the receiver
        // finds the watch service among the running services.
        ActivityManager.RunningServiceInfo watch = new ActivityManager.RunningServiceInfo();
        watch.service = new ComponentName(app, BackgroundService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(watch));
        install("com.example.newcam", "NewCam", false, true);
        // The manifest's receiver for the action (the host matches a package: intent to no filter).
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.newcam"));
        // Calling onReceive directly runs the receiver synchronously, so the notification and the
        // day's block record can be checked straight away without idle().
        shadowOf(app).getReceiversForIntent(added).get(0).onReceive(app, added);
        // The expected text is the new_app string, a space, the label and a period, for example
        // "<new_app> NewCam.".
        assertEquals(app.getString(R.string.new_app) + " NewCam.", text(posted("com.example.newcam")));
        assertTrue(BlockHistory.getBlockDay(app, new Date()).blockedPackages.contains("com.example.newcam"));

        // An update of an app already installed is no new app.
        install("com.example.oldcam", "OldCam", false, true);
        // EXTRA_REPLACING set to true marks this broadcast as an update. The test expects no
        // notification and no block record for it.
        Intent updated = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.oldcam")).putExtra(Intent.EXTRA_REPLACING, true);
        shadowOf(app).getReceiversForIntent(updated).get(0).onReceive(app, updated);
        assertNull(posted("com.example.oldcam"));
        assertFalse(BlockHistory.getBlockDay(app, new Date()).blockedPackages.contains("com.example.oldcam"));
    }

    @Test
    @Config(shadows = HomeScreenWidgetTest.ProviderWideRedraw.class)
    public void widgetTapFlipsProtection() {
        grantAdmin();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget inflates layout_widget for the provider. The returned id is used later to
        // rebuild the widget's view and to look it up.
        int widget = widgets.createWidget(MyWidgetProvider.class, R.layout.layout_widget);
        PrefStore prefs = new PrefStore(app);
        // The tap's explicit broadcast, handed over as the system does (the host routes only by filter).
        Intent tap = new Intent(app, MyWidgetProvider.class).setAction(app.getString(R.string.myAction));
        // The first tap starts from the unprotected state, so it must switch protection on: the
        // preference, the camera and the toast all change.
        new MyWidgetProvider().onReceive(app, tap);
        assertTrue(prefs.getBoolean("camDisabled", false));
        assertTrue(cameraDisabled());
        assertEquals(app.getString(R.string.cam_protected), ShadowToast.getTextOfLatestToast());
        // The home screen builds the widget again from the views the tap sent; the next tap still toggles.
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(widget);
        // The click on the rebuilt view sends the widget's broadcast, which the looper delivers
        // during idle(). This second tap has to undo the first one.
        widgets.getViewFor(widget).findViewById(R.id.update).performClick();
        idle();
        assertFalse(cameraDisabled());
        assertEquals(app.getString(R.string.cam_unprotected), ShadowToast.getTextOfLatestToast());
    }
}
