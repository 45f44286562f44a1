package com.renneza.cglibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Collections;

public class ZzDebugCglTest extends CglTestBase {
    @Test
    public void debug() throws Exception {
        grantPro();
        ActivityManager.RunningServiceInfo watch = new ActivityManager.RunningServiceInfo();
        watch.service = new ComponentName(app, BackgroundService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(watch));
        install("com.example.newcam", "NewCam", false, true);
        System.out.println("DBG running=" + new DeepDetective().isServiceRunning(app));
        Intent i = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.newcam"));
        System.out.println("DBG receivers=" + shadowOf(app).getReceiversForIntent(i));
        System.out.println("DBG all=" + shadowOf(app).getRegisteredReceivers().size());
        new PackageAddedReceiver().onReceive(app, i);
        System.out.println("DBG notifs=" + shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        grantAdmin();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(MyWidgetProvider.class, R.layout.layout_widget);
        Intent tap = new Intent(app, MyWidgetProvider.class).setAction(app.getString(R.string.myAction));
        System.out.println("DBG tapreceivers=" + shadowOf(app).getReceiversForIntent(tap));
        widgets.getViewFor(id).findViewById(R.id.update).performClick();
        idle();
        System.out.println("DBG after click cam=" + new PrefStore(app).getBoolean("camDisabled", false) + " " + shadowOf(app).getBroadcastIntents());
    }
}
