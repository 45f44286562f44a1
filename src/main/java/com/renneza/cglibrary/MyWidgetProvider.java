/*
 * Drives a home-screen widget button that toggles the device-wide camera block through
 * DevicePolicyManager. onUpdate draws the button from the stored "camDisabled" flag and sets its
 * click to send this provider a broadcast with the myAction string. onReceive handles that action:
 * when the DeviceAdmin component is active, it flips the flag and the camera policy together and
 * updates the icon and toast to match. Both paths then push one set of views to the whole provider
 * component, so every placed instance shows the same state.
 */
package com.renneza.cglibrary;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.renneza.guardproject.widget.HomeScreenWidget;

public class MyWidgetProvider extends AppWidgetProvider {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling the superclass first keeps the standard widget broadcasts routed to onUpdate.
        super.onReceive(context, intent);
        if (intent.getAction().equals(context.getString(AppResources.ResStrings.myAction))) {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName compName = new ComponentName(context.getApplicationContext(), DeviceAdmin.class);

            final PrefStore prefs = new PrefStore(context.getApplicationContext());

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), AppResources.ResLayouts.layout_widget);

            // Without an active admin, neither the flag nor the policy changes, and the views
            // below are pushed with no icon set.
            if (devicePolicyManager.isAdminActive(compName)) {
                // Example: a stored true becomes false, the camera is allowed again, and the
                // unprotected icon and toast are shown; a stored false goes the other way.
                if (prefs.getBoolean("camDisabled", false)) {
                    prefs.putBoolean("camDisabled", false);
                    devicePolicyManager.setCameraDisabled(compName, false);
                    remoteViews.setImageViewResource(AppResources.ResIds.update, AppResources.ResDrawables.ic_widget_unprotected);
                    ToastHelper.show(context, context.getResources().getString(AppResources.ResStrings.cam_unprotected));
                } else {
                    prefs.putBoolean("camDisabled", true);
                    devicePolicyManager.setCameraDisabled(compName, true);
                    remoteViews.setImageViewResource(AppResources.ResIds.update, AppResources.ResDrawables.ic_widget_protected);
                    ToastHelper.show(context, context.getResources().getString(AppResources.ResStrings.cam_protected));
                }
            }

            NotificationCenter.ensureRunningService(context);
            // Receives the flag as it stands after the toggle above.
            HomeScreenWidget.update(context, prefs.getBoolean("camDisabled", false));

            // The same click action as onUpdate, so views the home screen builds again still toggle.
            setClickAction(context, remoteViews);

            ComponentName componentName = new ComponentName(context, MyWidgetProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
            // Views set by component replace those of every instance of this provider.
            appWidgetManager.updateAppWidget(componentName, remoteViews);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), AppResources.ResLayouts.layout_widget);

        final PrefStore prefs = new PrefStore(context.getApplicationContext());
        // The flag defaults to false, so a widget placed before any toggle shows the unprotected
        // icon.
        if (prefs.getBoolean("camDisabled", false))
            remoteViews.setImageViewResource(AppResources.ResIds.update, AppResources.ResDrawables.ic_widget_protected);
        else
            remoteViews.setImageViewResource(AppResources.ResIds.update, AppResources.ResDrawables.ic_widget_unprotected);

        setClickAction(context, remoteViews);

        ComponentName componentName = new ComponentName(context, MyWidgetProvider.class);
        // The appWidgetIds array is not used; updating by component covers every instance.
        appWidgetManager.updateAppWidget(componentName, remoteViews);
    }

    /** A tap sends this provider the widget's own click action. */
    private static void setClickAction(Context context, RemoteViews remoteViews) {
        Intent intent = new Intent(context, MyWidgetProvider.class);
        intent.setAction(context.getString(AppResources.ResStrings.myAction));

        // Request code 0 and the same action on every call give a PendingIntent that matches the
        // one from earlier calls.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        remoteViews.setOnClickPendingIntent(AppResources.ResIds.update, pendingIntent);
    }
}
