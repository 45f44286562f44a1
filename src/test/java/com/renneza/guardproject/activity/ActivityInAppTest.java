/*
 * Opens ActivityInApp with a StubServer serving as the licence endpoint and no purchases, and
 * checks that the user stays free. No price is listed, restore finds nothing, a licence key is
 * refused with the server error, and the buy button opens an https page. The server is started and
 * pointed at before each test and stopped after it.
 */
package com.renneza.guardproject.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renneza.guardproject.CheckActivity;
import com.renneza.deepdetective.EngineTests;
import com.renneza.guardproject.R;
import com.renneza.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Upgrades screen with the unpaid billing stand-in and the server replacement (which refuses licences).
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityInAppTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; baseUrl carries the chosen port into the auth
        // settings.
        server = StubServer.start(0);
        StubServer.pointAuthAt(RuntimeEnvironment.getApplication(), server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void staysFreeRestoresNothingRefusesLicenceOpensShop() throws Exception {
        // Installed from the store, so the billing part runs too.
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName(RuntimeEnvironment.getApplication().getPackageName(), "com.android.vending");
        ActivityInApp activity = Robolectric.buildActivity(ActivityInApp.class).setup().get();
        // Idling lets the billing callbacks run before the screen's state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CheckActivity.hasPro(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_prof).getVisibility());
        // Billing connected but lists no products.
        assertEquals(activity.getString(R.string.error_occurred),
                ((TextView) activity.findViewById(R.id.mBuyPrice)).getText().toString());

        activity.findViewById(R.id.mRestore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No purchases are available, so restore shows no_restore and neither pro nor a
        // subscription is set.
        assertEquals(activity.getString(R.string.no_restore), ShadowToast.getTextOfLatestToast());
        assertFalse(CheckActivity.hasPro(activity));
        assertFalse(CheckActivity.hasSubscription(activity));

        activity.findViewById(R.id.licenseKey).performClick();
        ((EditText) activity.findViewById(R.id.editText)).setText("TEST-KEY-0001");
        activity.findViewById(R.id.activate).performClick();
        // Activation is asynchronous, so the test waits for the error panel to become visible
        // before reading its text.
        EngineTests.await(() -> activity.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.license_server_error),
                ((TextView) activity.findViewById(R.id.s_error)).getText().toString());
        // A refused key leaves the licence inactive and the user without pro.
        assertFalse(Settings.isLicenseActive(activity));
        assertFalse(CheckActivity.hasPro(activity));

        activity.findViewById(R.id.buy).performClick();
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        // The URL doubles as the assertion message, so a failure shows what was opened.
        assertTrue(shop.getDataString(), shop.getDataString().startsWith("https://"));
    }
}
