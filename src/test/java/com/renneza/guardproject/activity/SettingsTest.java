/*
 * Checks, under Robolectric, that the static getters on Settings read back what the screens store:
 * the defaults first, then the licence flags written by the restore check, the theme written by
 * the side bar's Dark row, and the two Deep Detective switches. The billing client's static
 * testPurchases list and the live Deep Detective state both outlive a test instance, so the @After
 * method resets them after each test. Billing answers and clicks post work to the paused main
 * looper, so idle() drains it before each read that depends on that work.
 */
package com.renneza.guardproject.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.renneza.deepdetective.EngineTests;
import com.renneza.guardproject.CheckActivity;
import com.renneza.guardproject.R;
import com.renneza.guardproject.utility.Utility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Robolectric's application context for the running test; every getter and screen goes through
     * it, so a value stored by one step is visible to the later steps of the same test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Calls EngineTests.liveOff and empties the static purchase list; without this, a live or paid
     * state from this test would carry into later tests.
     */
    @After
    public void clearPurchases() {
        EngineTests.liveOff(app);
        BillingClient.testPurchases.clear();
    }

    /**
     * Runs every task queued on the main looper; the billing client posts its answers there, so
     * nothing it reports is applied until this runs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void staticHelpersReadWhatTheScreensWrite() throws Exception {
        // Fresh state: theme 0, standard Deep Detective on, live off, system apps not part of the
        // whitelist.
        assertEquals(0, Settings.getCurrentTheme(app));
        assertTrue(Settings.isDeepDetectiveStdEnabled(app));
        assertFalse(Settings.isDeepDetectiveLiveEnabled(app));
        assertFalse(Settings.isWhitelistWithSystemApp(app));

        // The restore check stores the bought version and name under the helpers' keys; a purchase
        // is no licence.
        BillingClient.testPurchases.add(new Purchase("{\"productId\":\"com.renneza.cameraguardfree.app.free2pro\"}", ""));
        BillingClient.testPurchases.add(new Purchase("{\"productId\":\"com.renneza.cameraguardfree.sub.month\"}", ""));
        // The restore check's billing answers are posted, so idle() must run before hasPro and
        // hasSubscription can report the two purchases above.
        CheckActivity.checkProfessional(app, false, null);
        idle();
        assertTrue(CheckActivity.hasPro(app) && CheckActivity.hasSubscription(app));
        assertFalse(Settings.isLicenseActive(app));

        // SideBar: the support mail names the stored app name; the Dark row stores the theme and
        // the restarted screen is dark.
        SideBar sideBar = Robolectric.buildActivity(SideBar.class).setup().get();
        // The support row starts a chooser; the mail itself is its EXTRA_INTENT, and the body must
        // carry the app name the restore check stored.
        sideBar.findViewById(R.id.support).performClick();
        Intent mail = shadowOf(sideBar).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App: Camera Guard Pro"));
        RecyclerView menu = sideBar.findViewById(R.id.mRecyclerView);
        // Row 3 is created with view type 0 and bound by hand, as the list would do, so its click
        // listener exists without any layout pass.
        RecyclerView.ViewHolder dark = menu.getAdapter().createViewHolder(menu, 0);
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) menu.getAdapter()).bindViewHolder(dark, 3);
        dark.itemView.performClick();
        assertEquals(1, Settings.getCurrentTheme(app));
        // Tapping Dark stored theme 1 and started the side bar again; building it from that intent
        // must give the dark background colour for backgroundActivity.
        Intent restart = shadowOf(sideBar).getNextStartedActivity();
        SideBar darkSideBar = Robolectric.buildActivity(SideBar.class, restart).setup().get();
        assertEquals(ContextCompat.getColor(app, R.color.gp_dark_background), Utility.getColorAttribute(darkSideBar, R.attr.backgroundActivity));

        // Deep Detective: the standard switch (usage access granted) and, for a subscriber, the
        // live switch.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // With usage access set to allowed just above, tapping dd_std turns the default-on
        // standard switch off, and tapping dd_live turns live on for the subscription stored
        // earlier in this test.
        ActivityDeepDetective deepDetective = Robolectric.buildActivity(ActivityDeepDetective.class).setup().get();
        deepDetective.findViewById(R.id.dd_std).performClick();
        deepDetective.findViewById(R.id.dd_live).performClick();
        idle();
        assertFalse(Settings.isDeepDetectiveStdEnabled(app));
        assertTrue(Settings.isDeepDetectiveLiveEnabled(app));
    }
}
