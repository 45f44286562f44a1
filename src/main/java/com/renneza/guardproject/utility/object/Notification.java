/*
 * Wraps NotificationManager so callers can clear every notification this app posted; when the
 * service lookup yields null, the call does nothing.
 */
package com.renneza.guardproject.utility.object;

import android.app.NotificationManager;
import android.content.Context;

public class Notification {

    /**
     * Removes every notification this app has posted.
     */
    public static void cancelAll(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancelAll();
    }
}
