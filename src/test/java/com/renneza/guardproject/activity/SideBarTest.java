/*
 * Drives the side bar screen under Robolectric in three states: a free install, a pro install
 * recognised through the restore check, and an install with a stored passcode. Each state builds a
 * new activity with start(), which also drains the main looper so that posted billing answers have
 * been applied. The helpers read a TextView's text, pull one point out of the drawer chart by
 * reflection, and bind and tap a menu row the way the list would. One blocked package is recorded
 * at the start, so the pro drawer's counts and today's chart point read 1. The static purchase
 * list is cleared after each test.
 */
package com.renneza.guardproject.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.renneza.cglibrary.Authentication;
import com.renneza.cglibrary.BlockHistory;
import com.renneza.guardproject.R;
import com.renneza.guardproject.TinyDB;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** The overview with its drawer. */
@RunWith(RobolectricTestRunner.class)
public class SideBarTest {

    /**
     * The purchase list is static; clearing it keeps the pro purchase added in the test from
     * making later tests paid.
     */
    @After
    public void clearPurchases() {
        BillingClient.testPurchases.clear();
    }

    /**
     * Builds the activity through create, start and resume, then idles the main looper so the
     * billing answers posted during setup have been handled before any assertion runs.
     */
    private static SideBar start() {
        SideBar activity = Robolectric.buildActivity(SideBar.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(SideBar activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The drawer chart's point at x (the chart stand-in keeps its data in "dataset"). */
    private static double chartAt(SideBar activity, int x) throws Exception {
        // The chart is the first child of the graph container, and its dataset sits in a private
        // field named dataset, which is read by reflection. The single series must hold 31 points;
        // the loop returns the y of the point whose x matches, for example x 30 for today and x 29
        // for the day before, and fails when there is none.
        View chart = ((LinearLayout) activity.findViewById(R.id.graph)).getChildAt(0);
        Field dataset = chart.getClass().getDeclaredField("dataset");
        dataset.setAccessible(true);
        XYSeries series = ((XYMultipleSeriesDataset) dataset.get(chart)).getSeriesAt(0);
        assertEquals(31, series.getItemCount());
        for (int i = 0; i < series.getItemCount(); i++)
            if (series.getX(i) == x) return series.getY(i);
        throw new AssertionError("no point at " + x);
    }

    /** Binds menu row i as the list does and taps it; returns the screen it started. */
    private static Intent tapRow(SideBar activity, int i) {
        RecyclerView list = activity.findViewById(R.id.mRecyclerView);
        // A holder of view type 0 is created and row i is bound directly, since no rows are laid
        // out here; the click's started screen is then read from the activity shadow.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, i);
        holder.itemView.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerCountsMenuBottomBarAndPasscode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // One blocked package is recorded now, so the pro drawer later shows 1 today and 1 in
        // total, with the chart at 1 for x 30 and 0 for x 29.
        BlockHistory.recordPackage(context, "com.example.cam");

        // Free: the pro banner shows, the counts stay empty and today's chart point is 0.
        SideBar free = start();
        assertEquals(View.VISIBLE, free.findViewById(R.id.proSidebar).getVisibility());
        // While free, the count fields show a dash instead of numbers.
        assertEquals("-", text(free, R.id.blockedToday));
        assertEquals(0, chartAt(free, 30), 0);

        // The rows open their screens; the free edition (isCG) also lists Uninstall, which confirms.
        assertEquals(7, ((RecyclerView) free.findViewById(R.id.mRecyclerView)).getAdapter().getItemCount());
        Class<?>[] screens = {ActivityConsole.class, ActivityDeepDetective.class, ActivityWhitelist.class, null,
                Settings.class, ActivityInApp.class};
        for (int i = 0; i < screens.length; i++)
            if (screens[i] != null) assertEquals(screens[i].getName(), tapRow(free, i).getComponent().getClassName());
        tapRow(free, 6);
        assertEquals(free.getString(R.string.uninstall_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.mTitleNormal)).getText().toString());

        // Support wraps a mailto intent in a chooser, More opens a market link, and Rate shows the
        // ratings dialog inside the app.
        free.findViewById(R.id.support).performClick();
        Intent mail = shadowOf(free).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        free.findViewById(R.id.more).performClick();
        assertEquals("market", shadowOf(free).getNextStartedActivity().getData().getScheme());
        free.findViewById(R.id.rate).performClick();
        assertEquals(free.getString(R.string.ratings_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.mTitleNormal)).getText().toString());

        // Dark flips the stored theme and restarts the screen.
        assertEquals(SideBar.class.getName(), tapRow(free, 3).getComponent().getClassName());
        // Tapping row 3 started a new SideBar and finished this one, and it stored theme 1 under
        // the key theme.
        assertTrue(free.isFinishing());
        assertEquals(1, new TinyDB(context).getInt("theme", 0));

        // Pro through the real restore check: its answer hides the banner, and opening the drawer
        // fills in the counts and today's chart point.
        BillingClient.testPurchases.add(new Purchase("{\"productId\":\"com.renneza.cameraguardfree.app.free2pro\"}", ""));
        // The new activity runs the restore check again with the purchase in place, so after
        // start() the banner is gone. The drawer is opened without animation, so the counts and
        // chart can be read right after.
        SideBar pro = start();
        assertEquals(View.GONE, pro.findViewById(R.id.proSidebar).getVisibility());
        ((DrawerLayout) pro.findViewById(R.id.mDrawer)).openDrawer(GravityCompat.START, false);
        assertEquals("1", text(pro, R.id.blockedToday));
        assertEquals("1", text(pro, R.id.blockedTotal));
        assertEquals(1, chartAt(pro, 30), 0);
        assertEquals(0, chartAt(pro, 29), 0);

        // A stored passcode is asked for first.
        new TinyDB(context).putString("Build", "1234");
        // A value stored under the key Build acts as the passcode: the next start opens
        // Authentication first, with the extra passcode_status set to 0.
        Intent ask = shadowOf(start()).getNextStartedActivity();
        assertEquals(Authentication.class.getName(), ask.getComponent().getClassName());
        assertEquals(0, ask.getIntExtra("passcode_status", -1));
    }
}
