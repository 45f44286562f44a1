package com.renneza.cglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Test;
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
        assertFalse(prefs.getBoolean("camDisabled", false));
        assertNull(shadowOf(app).getNextStartedService());

        grantPro();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(prefs.getBoolean("camDisabled", false));
        assertTrue(cameraDisabled());
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(RunningService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void newAppWithCameraIsNotifiedAndRecorded() throws Exception {
        grantPro();
        ActivityManager.RunningServiceInfo watch = new ActivityManager.RunningServiceInfo();
        watch.service = new ComponentName(app, BackgroundService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(watch));
        install("com.example.newcam", "NewCam", false, true);

        // The manifest's receiver for the action (the host drops a package: intent it matches).
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.newcam"));
        shadowOf(app).getReceiversForIntent(added).get(0).onReceive(app, added);
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationCenter.notificationIdFor("com.example.newcam"));
        assertEquals(app.getString(R.string.new_app) + " NewCam.", posted.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(BlockHistory.getBlockDay(app, new Date()).blockedPackages.contains("com.example.newcam"));
    }

    @Test
    public void widgetTapFlipsProtectionAndIcon() {
        grantAdmin();
        PrefStore prefs = new PrefStore(app);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(MyWidgetProvider.class, R.layout.layout_widget);
        // The tap's explicit broadcast (the host delivers explicit broadcasts only through filters).
        Intent tap = new Intent(app, MyWidgetProvider.class).setAction(app.getString(R.string.myAction));

        widgets.getAppWidgetProviderFor(id).onReceive(app, tap);
        assertTrue(prefs.getBoolean("camDisabled", false));
        assertTrue(cameraDisabled());
        assertEquals(app.getString(R.string.cam_protected), ShadowToast.getTextOfLatestToast());
        ImageView icon = widgets.getViewFor(id).findViewById(R.id.update);
        assertEquals(R.drawable.ic_widget_protected, shadowOf(icon.getDrawable()).getCreatedFromResId());

        widgets.getAppWidgetProviderFor(id).onReceive(app, tap);
        assertFalse(prefs.getBoolean("camDisabled", true));
        assertFalse(cameraDisabled());
    }
}
