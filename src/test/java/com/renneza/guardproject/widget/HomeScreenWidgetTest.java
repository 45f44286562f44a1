/*
 * Checks the home screen widget against the protection state in two cases: a redraw when Main
 * turns protection on, and widget taps that toggle protection once the app is a device admin.
 * ProviderWideRedraw, enabled only for the first test, forwards updateAppWidget(provider, views)
 * to every placed widget id, so the redrawn icon can be read back. Device admin is granted through
 * the DevicePolicyManager shadow. Protection is read both from Protection.isEnabled and from the
 * camera-disabled policy.
 */
package com.renneza.guardproject.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.renneza.cameraguardfree.Main;
import com.renneza.cglibrary.DeviceAdminUtil;
import com.renneza.guardproject.R;
import com.renneza.guardproject.WidgetNotification;
import com.renneza.guardproject.protection.Protection;
import com.renneza.guardproject.utility.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenWidgetTest {
    /**
     * Robolectric's application context, used for the widget manager, the policy manager,
     * broadcasts and protection reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Applies a provider-wide redraw to the placed widgets, as a home screen does. */
    @Implements(AppWidgetManager.class)
    public static class ProviderWideRedraw extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Looks up the ids placed for this provider and calls the per-id form, so the stored
            // view of each placed widget receives the update.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    @Config(shadows = ProviderWideRedraw.class)
    public void redrawnWhenMainChangesProtection() {
        // The widget is placed first so there is a view to redraw, and admin is made active before
        // protect is tapped on Main.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(HomeScreenWidget.class, R.layout.widget_homescreen);
        shadowOf(DeviceAdminUtil.getPolicyManager(app)).setActiveAdmin(DeviceAdminUtil.getAdminComponent(app));
        Robolectric.buildActivity(Main.class).setup().get().findViewById(R.id.b_protect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView icon = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.update);
        // The update image must have been created from the protected widget icon.
        assertEquals(R.mipmap.ic_widget_protected, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tapTogglesProtectionOnlyWithAdmin() {
        // The app starts the service that receives the toggle.
        assertEquals(WidgetNotification.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Robolectric.buildService(WidgetNotification.class).create();

        // A placed widget; Robolectric does not apply the provider-wide redraw to its view, so the
        // icon itself is not read back here.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(HomeScreenWidget.class, R.layout.widget_homescreen);
        DevicePolicyManager dpm = DeviceAdminUtil.getPolicyManager(app);
        // The tap is the home widget's action, addressed explicitly to the widget class.
        Intent tap = new Intent(Utility.IntentFilter.homeWidget(app)).setClass(app, HomeScreenWidget.class);

        // Without device admin the tap changes nothing.
        app.sendBroadcast(tap);
        shadowOf(Looper.getMainLooper()).idle();
        // Without an active admin, the tap leaves protection off.
        assertFalse(Protection.isEnabled(app));

        shadowOf(dpm).setActiveAdmin(DeviceAdminUtil.getAdminComponent(app));
        // With admin active, two taps switch protection on and then off, and the camera-disabled
        // policy follows each time; the second pass shows that the tap toggles rather than only
        // enables.
        for (boolean expected : new boolean[]{true, false}) {
            app.sendBroadcast(tap);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(expected, Protection.isEnabled(app));
            assertEquals(expected, dpm.getCameraDisabled(DeviceAdminUtil.getAdminComponent(app)));
        }
    }
}
