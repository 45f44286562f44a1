package com.renneza.guardproject.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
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

/** Issue 5, job 1: the overview with its drawer. */
@RunWith(RobolectricTestRunner.class)
public class SideBarTest {

    @After
    public void clearPurchases() {
        BillingClient.testPurchases.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(SideBar activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The series the drawer's chart was handed (the chart stand-in keeps it in "dataset"). */
    private static XYSeries chartSeries(SideBar activity) throws Exception {
        View chart = ((LinearLayout) activity.findViewById(R.id.graph)).getChildAt(0);
        Field dataset = chart.getClass().getDeclaredField("dataset");
        dataset.setAccessible(true);
        return ((XYMultipleSeriesDataset) dataset.get(chart)).getSeriesAt(0);
    }

    private static double yAt(XYSeries series, int x) {
        for (int i = 0; i < series.getItemCount(); i++)
            if (series.getX(i) == x) return series.getY(i);
        throw new AssertionError("no point at " + x);
    }

    /** Creates and binds menu row i as the list does, and taps it. */
    private static void tapRow(SideBar activity, int i) {
        RecyclerView list = activity.findViewById(R.id.mRecyclerView);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        holder.itemView.performClick();
        idle();
    }

    @Test
    public void drawerCountsMenuRowsBottomBarAndPasscode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BlockHistory.recordPackage(context, "com.example.cam");

        // Free: the pro banner shows, the counts stay empty and the 31 chart points are all 0.
        SideBar free = Robolectric.buildActivity(SideBar.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, free.findViewById(R.id.proSidebar).getVisibility());
        assertEquals("-", text(free, R.id.blockedToday));
        XYSeries series = chartSeries(free);
        assertEquals(31, series.getItemCount());
        assertEquals(0, series.getMaxY(), 0);

        // Every row opens its screen; the free edition (isCG) also lists Uninstall.
        RecyclerView list = free.findViewById(R.id.mRecyclerView);
        assertEquals(7, list.getAdapter().getItemCount());
        Class<?>[] screens = {ActivityConsole.class, ActivityDeepDetective.class, ActivityWhitelist.class, null,
                Settings.class, ActivityInApp.class};
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] == null) continue;
            tapRow(free, i);
            assertEquals(screens[i].getName(), shadowOf(free).getNextStartedActivity().getComponent().getClassName());
        }
        tapRow(free, 6);
        Dialog uninstall = ShadowDialog.getLatestDialog();
        assertEquals(free.getString(R.string.uninstall_title), ((TextView) uninstall.findViewById(R.id.mTitleNormal)).getText().toString());
        uninstall.dismiss();

        free.findViewById(R.id.support).performClick();
        Intent chooser = shadowOf(free).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        free.findViewById(R.id.more).performClick();
        assertEquals("market", shadowOf(free).getNextStartedActivity().getData().getScheme());
        free.findViewById(R.id.rate).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Dark flips the stored theme and restarts the screen.
        tapRow(free, 3);
        assertEquals(1, new TinyDB(context).getInt("theme", 0));
        assertTrue(free.isFinishing());
        assertEquals(SideBar.class.getName(), shadowOf(free).getNextStartedActivity().getComponent().getClassName());

        // Pro through the real restore check: the check's answer hides the banner, and opening the
        // drawer fills in the counts and today's chart point.
        BillingClient.testPurchases.add(new Purchase("{\"productId\":\"com.renneza.cameraguardfree.app.free2pro\"}", ""));
        SideBar pro = Robolectric.buildActivity(SideBar.class).setup().get();
        idle();
        assertEquals(View.GONE, pro.findViewById(R.id.proSidebar).getVisibility());
        ((DrawerLayout) pro.findViewById(R.id.mDrawer)).openDrawer(GravityCompat.START, false);
        idle();
        assertEquals("1", text(pro, R.id.blockedToday));
        assertEquals("1", text(pro, R.id.blockedTotal));
        assertEquals(1, yAt(chartSeries(pro), 30), 0);
        assertEquals(0, yAt(chartSeries(pro), 29), 0);

        // A stored passcode is asked for first.
        new TinyDB(context).putString("Build", "1234");
        SideBar locked = Robolectric.buildActivity(SideBar.class).setup().get();
        Intent ask = shadowOf(locked).getNextStartedActivity();
        assertEquals(Authentication.class.getName(), ask.getComponent().getClassName());
        assertEquals(0, ask.getIntExtra("passcode_status", -1));
    }
}
