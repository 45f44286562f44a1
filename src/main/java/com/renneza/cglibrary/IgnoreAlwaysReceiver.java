package com.renneza.cglibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The "ignore always" action of a Deep Detective notification: the app is no longer notified
 * about and its notification ("ID") is closed.
 */
public class IgnoreAlwaysReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BlockHistory.addIgnoredAlways(context, intent.getStringExtra("Package"));
        NotificationCenter.cancelNotification(context, intent.getIntExtra("ID", 0));
    }
}
