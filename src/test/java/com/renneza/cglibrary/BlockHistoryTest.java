/*
 * Records two blocks of one package through BlockHistory and then reads them back from each store
 * the test checks: the day's Statistics entry and the per-package timestamp list in TinyDB, and
 * the counters, last-days graph and today's log in PrefStore. It then saves a BlockDay, fills the
 * ignore lists, and writes an older stored day to see which data resets. All steps share one
 * application's preferences, so their order matters.
 */
package com.renneza.cglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.renneza.guardproject.TinyDB;
import com.renneza.guardproject.utility.Statistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class BlockHistoryTest {

    @Test
    public void recordFeedsBothGenerationsAndNewDayClearsIgnoredToday() {
        Context context = RuntimeEnvironment.getApplication();
        PrefStore prefs = new PrefStore(context);
        TinyDB tinyDB = new TinyDB(context);
        BlockHistory.initialize(context);

        BlockHistory.recordPackage(context, "com.example.cam");
        BlockHistory.recordPackage(context, "com.example.cam");

        // Newer screens: the day's statistic (SideBar, console) and the app detail's list.
        Statistics.Statistic today = Statistics.getAllStatistics(context).get(0);
        assertEquals(2, today.getBlockAmount());
        assertEquals(2, today.logfile.size());
        assertTrue(today.logfile.get(0).getEntry().contains("com.example.cam"));
        ArrayList<String> stamps = tinyDB.getListString("com.example.cam");
        assertEquals(2, stamps.size());
        // Each stamp is fourteen digits, and for digit strings of equal length string order is
        // numeric order, so the first stamp being at least the second means the list is newest
        // first.
        assertTrue(stamps.get(0).matches("\\d{14}") && stamps.get(0).compareTo(stamps.get(1)) >= 0);
        assertEquals(2, tinyDB.getInt("detected_overall", 0));

        // Main's drawer: counters, graph (today last) and today's log.
        assertEquals(2, prefs.getInt("detected_today", 0));
        ArrayList<Integer> lastDays = prefs.getIntegerList("detected_last_days");
        // The last element is today's count, 2.
        assertEquals(Integer.valueOf(2), lastDays.get(lastDays.size() - 1));
        assertEquals(2, prefs.getStringList("Logfile_today").size());

        // BackgroundService's day list keeps its packages without counting them again.
        BlockHistory.BlockDay day = BlockHistory.getBlockDay(context, new Date());
        day.blockedPackages.add(0, "com.example.cam");
        BlockHistory.saveBlockDay(context, day);
        // After the package is put at the head of the day's list and saved, the list read back
        // holds one entry and the day's statistic is still 2.
        assertEquals(1, BlockHistory.getBlockDay(context, new Date()).blockedPackages.size());
        assertEquals(2, Statistics.get(context, new Date()).getBlockAmount());

        BlockHistory.addIgnoredToday(context, "a.today");
        BlockHistory.addIgnoredAlways(context, "a.always");
        assertTrue(BlockHistory.isIgnoredToday(context, "a.today"));

        // The stored day is an older one: today's ignore list and log start afresh.
        tinyDB.putString("history_day", "20000101");
        assertFalse(BlockHistory.isIgnoredToday(context, "a.today"));
        assertTrue(BlockHistory.isIgnoredAlways(context, "a.always"));
        // The always-ignore list survives the day change, while today's ignore list and today's
        // log are emptied.
        assertEquals(0, prefs.getStringList("Logfile_today").size());

        BlockHistory.removeIgnoredAlways(context, "a.always");
        // Removal from the always list takes effect at once.
        assertFalse(BlockHistory.isIgnoredAlways(context, "a.always"));
    }
}
