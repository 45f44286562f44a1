package com.renneza.guardproject.utility;

import android.content.Context;

import com.renneza.guardproject.TinyDB;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The per-day history: each day's Statistic (its log, newest entry first, its block amount and
 * the packages blocked that day) is stored in TinyDB under "statistic_yyyyMMdd"; the stored days
 * are listed under "statistic_days".
 */
public class Statistics {
    private static final String KEY_PREFIX = "statistic_";
    private static final String KEY_DAYS = "statistic_days";

    private static String dayOf(Date date) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
    }

    /**
     * The day's statistic, or an empty one when nothing is stored for that day.
     */
    public static Statistic get(Context context, Date date) {
        String day = dayOf(date);
        try {
            Statistic statistic = new TinyDB(context).getObject(KEY_PREFIX + day, Statistic.class);
            if (statistic.logfile == null) statistic.logfile = new ArrayList<>();
            if (statistic.packages == null) statistic.packages = new ArrayList<>();
            statistic.date = day;
            return statistic;
        } catch (Exception e) {
            return new Statistic(day);
        }
    }

    public static void update(Context context, Statistic statistic) {
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putObject(KEY_PREFIX + statistic.date, statistic);
        ArrayList<String> days = tinyDB.getListString(KEY_DAYS);
        if (!days.contains(statistic.date)) {
            days.add(statistic.date);
            // yyyyMMdd sorts by date; the list is kept newest first.
            Collections.sort(days, Collections.<String>reverseOrder());
            tinyDB.putListString(KEY_DAYS, days);
        }
    }

    /**
     * One statistic per day from today back to the oldest stored day, newest first; days without
     * a record are empty.
     */
    public static List<Statistic> getAllStatistics(Context context) {
        List<Statistic> statistics = new ArrayList<>();
        ArrayList<String> days = new TinyDB(context).getListString(KEY_DAYS);
        String oldest = dayOf(new Date());
        for (String day : days)
            if (day.compareTo(oldest) < 0) oldest = day;

        Calendar calendar = Calendar.getInstance();
        while (true) {
            Statistic statistic = get(context, calendar.getTime());
            statistics.add(statistic);
            if (statistic.date.compareTo(oldest) <= 0) break;
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        return statistics;
    }

    /**
     * Drops the stored days before the given one (yyyyMMdd).
     */
    public static void removeBefore(Context context, String firstKeptDay) {
        TinyDB tinyDB = new TinyDB(context);
        ArrayList<String> days = tinyDB.getListString(KEY_DAYS);
        ArrayList<String> kept = new ArrayList<>();
        for (String day : days) {
            if (day.compareTo(firstKeptDay) < 0) tinyDB.removeKey(KEY_PREFIX + day);
            else kept.add(day);
        }
        if (kept.size() != days.size()) tinyDB.putListString(KEY_DAYS, kept);
    }

    public static class Statistic {
        private String date;
        public List<Logfile> logfile = new ArrayList<>();
        public List<String> packages = new ArrayList<>();
        private int blockAmount;

        public Statistic(String date) {
            this.date = date;
        }

        public Date getDate() {
            try {
                return new SimpleDateFormat("yyyyMMdd", Locale.US).parse(date);
            } catch (ParseException e) {
                return null;
            }
        }

        public int getBlockAmount() {
            return blockAmount;
        }

        public void setBlockAmount(int blockAmount) {
            this.blockAmount = blockAmount;
        }
    }

    public static class Logfile {
        private String entry;
        private long time;

        public Logfile(String entry) {
            this.entry = entry;
            this.time = System.currentTimeMillis();
        }

        public String getEntry() {
            return entry;
        }

        public Date getDate() {
            return new Date(time);
        }
    }
}
