package com.renneza.guardproject;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.renneza.cglibrary.CameraBlocker;
import com.renneza.cglibrary.PrefStore;
import com.renneza.guardproject.protection.Protection;
import com.renneza.guardproject.utility.Utility;
import com.renneza.guardproject.utility.admin.Admin;
import com.renneza.guardproject.widget.HomeScreenWidget;

/**
 * Started with the app; receives the toggle that HomeScreenWidget relays, flips the protection
 * and redraws the widget with the new state.
 */
public class WidgetNotification extends Service {

    private final BroadcastReceiver toggleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            toggle(context);
        }
    };

    /**
     * Flips the stored wish ("camDisabled") and the camera policy, which also redraws the widget
     * and tells the open screens; without an active device admin nothing changes and the widget
     * is only redrawn.
     */
    private static void toggle(Context context) {
        if (Admin.isActive(context)) {
            new PrefStore(context).putBoolean("camDisabled", !Protection.isEnabled(context));
            CameraBlocker.refresh(context);
        } else {
            HomeScreenWidget.update(context, Protection.isEnabled(context));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(toggleReceiver, new IntentFilter(Utility.IntentFilter.toggleProtection(this)));
        HomeScreenWidget.update(this, Protection.isEnabled(this));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(toggleReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
