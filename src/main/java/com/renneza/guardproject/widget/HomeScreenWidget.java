/*
 * Shows a home-screen widget whose icon reflects whether protection is on, and turns taps into a
 * request to toggle it. A tap fires a broadcast back to this provider carrying the home-widget
 * action, and onReceive re-broadcasts it as the toggle-protection action. Redraws happen only
 * through update, which onUpdate calls with the current state from Protection.isEnabled.
 */
package com.renneza.guardproject.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.renneza.guardproject.R;
import com.renneza.guardproject.protection.Protection;
import com.renneza.guardproject.utility.Utility;

@SuppressWarnings("deprecation")
public class HomeScreenWidget extends AppWidgetProvider {

    public static void update(Context context, boolean on) {
        // A fresh RemoteViews is built on each call, so the icon and the click handler must both
        // be set here every time.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_homescreen);
        remoteViews.setImageViewResource(R.id.update, on ? R.mipmap.ic_widget_protected : R.mipmap.ic_widget_unprotected);
        // The intent names this class explicitly, so the tap broadcast is delivered back to
        // onReceive below.
        remoteViews.setOnClickPendingIntent(R.id.update, PendingIntent.getBroadcast(context, 0, new Intent(context, HomeScreenWidget.class).setAction(Utility.IntentFilter.homeWidget(context)), 0));
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Updating by ComponentName applies the same views to every placed instance of this
        // widget, not one id.
        ComponentName componentName = new ComponentName(context, HomeScreenWidget.class);
        // Any exception from the widget manager is swallowed, so callers never see a failed
        // redraw.
        try {
            manager.updateAppWidget(componentName, remoteViews);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass call still routes standard widget broadcasts, such as the update request,
        // to onUpdate.
        super.onReceive(context, intent);
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(Utility.IntentFilter.homeWidget(context))) {
                // Only the toggle request is sent here; the icon is not changed in this method.
                context.sendBroadcast(new Intent(Utility.IntentFilter.toggleProtection(context)));
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        HomeScreenWidget.update(context, Protection.isEnabled(context));
    }
}
