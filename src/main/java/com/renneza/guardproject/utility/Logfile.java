package com.renneza.guardproject.utility;

import android.content.Context;

import java.util.Date;

public class Logfile {

    /**
     * Saves a new log entry to the statistic of the current date.
     *
     * @param context The context.
     * @param entry   The input entry we are saving.
     */
    public static void write(Context context, String entry) {
        Statistics.Statistic statistic = Statistics.get(context, new Date());
        // Index 0 keeps the day's log newest first; update() persists the change.
        statistic.logfile.add(0, new Statistics.Logfile(entry));
        Statistics.update(context, statistic);
    }
}
