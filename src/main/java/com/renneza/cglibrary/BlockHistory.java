package com.renneza.cglibrary;

import android.content.Context;
import android.content.pm.PackageManager;

import com.renneza.guardproject.TinyDB;
import com.renneza.guardproject.utility.Statistics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The block history of the older screens, kept in the one store the newer screens read: each
 * recorded package adds to the day's Statistics (block amount, log and the day's package list)
 * and to the package's own timestamp list, and the counters Main shows are kept here too
 * ("detected_today", "detected_overall", "detected_last_days", "Logfile_today"). The ignored-today
 * list and today's counters start afresh on a new day.
 */
public class BlockHistory {
    private static final String KEY_DAY = "history_day";
    private static final String KEY_IGNORED_TODAY = "ignored_today";
    private static final String KEY_IGNORED_ALWAYS = "ignored_always";
    private static final String KEY_LAST_BLOCKED = "last_blocked_package";
    /** Days shown by Main's graph ("detected_last_days", oldest first, today last). */
    private static final int GRAPH_DAYS = 7;
    /** Days of Statistics kept by prune. */
    private static final int KEPT_DAYS = 365;

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /**
     * Sets up the history on the first launch: today's day and the counters.
     */
    public static void initialize(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putInt("detected_overall", tinyDB.getInt("detected_overall", 0));
        update(context);
    }

    /**
     * Starts a new day when the date changed (clears today's log and ignored-today list) and
     * brings "detected_today" and "detected_last_days" in line with the stored Statistics.
     */
    public static void update(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        startNewDayIfDue(tinyDB);
        tinyDB.putInt("detected_today", Statistics.get(context, new Date()).getBlockAmount());

        ArrayList<Integer> lastDays = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -(GRAPH_DAYS - 1));
        for (int i = 0; i < GRAPH_DAYS; i++) {
            lastDays.add(Statistics.get(context, calendar.getTime()).getBlockAmount());
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        tinyDB.putListInt("detected_last_days", lastDays);
    }

    private static void startNewDayIfDue(TinyDB tinyDB) {
        String today = today();
        if (!today.equals(tinyDB.getString(KEY_DAY, ""))) {
            tinyDB.putString(KEY_DAY, today);
            tinyDB.putListString("Logfile_today", new ArrayList<String>());
            tinyDB.putListString(KEY_IGNORED_TODAY, new ArrayList<String>());
        }
    }

    /**
     * Starts a new day when due and drops Statistics older than a year.
     */
    public static void prune(Context context) {
        update(context);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -(KEPT_DAYS - 1));
        Statistics.removeBefore(context, new SimpleDateFormat("yyyyMMdd", Locale.US).format(calendar.getTime()));
    }

    /**
     * Records one camera request of the package now.
     */
    public static void recordPackage(Context context, String packageName) {
        TinyDB tinyDB = new TinyDB(context);
        startNewDayIfDue(tinyDB);
        Date now = new Date();

        String entry = context.getString(R.string.history_entry, getLabel(context, packageName));

        Statistics.Statistic statistic = Statistics.get(context, now);
        statistic.setBlockAmount(statistic.getBlockAmount() + 1);
        statistic.logfile.add(0, new Statistics.Logfile(entry));
        Statistics.update(context, statistic);

        // The package's own list, newest first, as the app detail screen reads it.
        addStamp(tinyDB, packageName, now);

        // Main shows today's log with the last stored entry first, so it is appended.
        ArrayList<String> logToday = tinyDB.getListString("Logfile_today");
        logToday.add(new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(now) + " " + entry);
        tinyDB.putListString("Logfile_today", logToday);

        tinyDB.putInt("detected_overall", tinyDB.getInt("detected_overall", 0) + 1);
        update(context);
    }

    /**
     * Records that the whitelisted package came to the front while the camera was blocked, so the
     * block was lifted for it (the app detail's "allowed" list, "<package>_canAccess").
     */
    public static void recordAllowed(Context context, String packageName) {
        addStamp(new TinyDB(context), packageName + "_canAccess", new Date());
    }

    /**
     * Puts a "yyyyMMddHHmmss" stamp at the front of the list under key, so it stays newest first.
     */
    private static void addStamp(TinyDB tinyDB, String key, Date date) {
        ArrayList<String> dates = tinyDB.getListString(key);
        dates.add(0, new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date));
        tinyDB.putListString(key, dates);
    }

    static String getLabel(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    public static void updateLastBlocked(Context context, String packageName) {
        new TinyDB(context).putString(KEY_LAST_BLOCKED, packageName);
    }

    /**
     * The package notified last, or "" before the first one.
     */
    public static String getLastBlockedPackage(Context context) {
        return new TinyDB(context).getString(KEY_LAST_BLOCKED, "");
    }

    public static BlockDay getBlockDay(Context context, Date date) {
        Statistics.Statistic statistic = Statistics.get(context, date);
        return new BlockDay(date, new ArrayList<>(statistic.packages));
    }

    public static void saveBlockDay(Context context, BlockDay blockDay) {
        Statistics.Statistic statistic = Statistics.get(context, blockDay.date);
        statistic.packages = blockDay.blockedPackages;
        Statistics.update(context, statistic);
    }

    public static ArrayList<String> getIgnoredToday(Context context) {
        update(context);
        return new TinyDB(context).getListString(KEY_IGNORED_TODAY);
    }

    public static ArrayList<String> getIgnoredAlways(Context context) {
        return new TinyDB(context).getListString(KEY_IGNORED_ALWAYS);
    }

    public static boolean isIgnoredToday(Context context, String packageName) {
        return getIgnoredToday(context).contains(packageName);
    }

    public static boolean isIgnoredAlways(Context context, String packageName) {
        return getIgnoredAlways(context).contains(packageName);
    }

    public static void addIgnoredToday(Context context, String packageName) {
        addTo(context, KEY_IGNORED_TODAY, getIgnoredToday(context), packageName);
    }

    public static void addIgnoredAlways(Context context, String packageName) {
        addTo(context, KEY_IGNORED_ALWAYS, getIgnoredAlways(context), packageName);
    }

    public static void removeIgnoredToday(Context context, String packageName) {
        removeFrom(context, KEY_IGNORED_TODAY, getIgnoredToday(context), packageName);
    }

    public static void removeIgnoredAlways(Context context, String packageName) {
        removeFrom(context, KEY_IGNORED_ALWAYS, getIgnoredAlways(context), packageName);
    }

    private static void addTo(Context context, String key, ArrayList<String> list, String packageName) {
        if (!list.contains(packageName)) {
            list.add(packageName);
            new TinyDB(context).putListString(key, list);
        }
    }

    private static void removeFrom(Context context, String key, ArrayList<String> list, String packageName) {
        list.remove(packageName);
        new TinyDB(context).putListString(key, list);
    }

    /**
     * The packages blocked on one day, newest first.
     */
    public static class BlockDay {
        private final Date date;
        public List<String> blockedPackages;

        BlockDay(Date date, List<String> blockedPackages) {
            this.date = date;
            this.blockedPackages = blockedPackages;
        }
    }
}
