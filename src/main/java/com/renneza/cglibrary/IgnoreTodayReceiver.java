package com.renneza.cglibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The "ignore today" action of a Deep Detective notification: the app is ignored until the day
 * ends and its notification ("ID") is closed.
 */
public class IgnoreTodayReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BlockHistory.addIgnoredToday(context, intent.getStringExtra("Package"));
        NotificationCenter.cancelNotification(context, intent.getIntExtra("ID", 0));
    }
}
