/*
 * Checks that twelve licence queries on BaseActivity agree, by folding their results into a string
 * of twelve 0/1 characters. The test walks through states kept in shared storage: no licence and
 * no purchase, a licence key with an expired date, the same key with the date "0", and finally a
 * purchase added to BillingClient.testPurchases followed by CheckActivity.checkProfessional. The
 * @After hook empties that static purchase list so it does not carry into later tests in the same
 * run.
 */
package com.renneza.cglibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.renneza.guardproject.CheckActivity;
import com.renneza.guardproject.TinyDB;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @After
    public void clearPurchases() {
        BillingClient.testPurchases.clear();
    }

    private static String checks(Context c) {
        // The array order fixes each check's position in the returned string, so one disagreeing
        // check shows as a single wrong digit.
        boolean[] all = {BaseActivity.isFullVersion(c), BaseActivity.hasFullVersionLicense(c), BaseActivity.isBootStartAllowed(c),
                BaseActivity.isProVersion(c), BaseActivity.isDetectiveUnlocked(c), BaseActivity.isNotificationUnlocked(c),
                BaseActivity.isIgnoreUnlocked(c), BaseActivity.isPro(c), BaseActivity.hasFullAccess(c),
                BaseActivity.hasProAccess(c), BaseActivity.isPurchased(c), BaseActivity.isProUnlocked(c)};
        StringBuilder s = new StringBuilder();
        for (boolean b : all) s.append(b ? '1' : '0');
        return s.toString();
    }

    @Test
    public void twelveChecksFollowTheLicenceAndPurchaseRule() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TinyDB tinyDB = new TinyDB(context);

        // The free package with the unpaid billing stand-in is not pro, also after the check.
        assertEquals("000000000000", checks(context));
        CheckActivity.checkProfessional(context, null);
        // Idling the main looper lets any work checkProfessional posted there finish before the
        // checks are read again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("000000000000", checks(context));

        // An expired licence does not count; one that never expires does.
        tinyDB.putString("licence_key", "K");
        tinyDB.putString("expire_date", "20000101");
        assertEquals("000000000000", checks(context));
        tinyDB.putString("expire_date", "0");
        assertEquals("111111111111", checks(context));
        // Both licence keys are removed so the purchase step below is judged on the purchase
        // alone.
        tinyDB.removeKey("licence_key");
        tinyDB.removeKey("expire_date");

        // A purchase reported by the store makes every check pro.
        BillingClient.testPurchases.add(new Purchase("{\"productId\":\"com.renneza.cameraguardfree.app.free2pro\"}", ""));
        CheckActivity.checkProfessional(context, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("111111111111", checks(context));
    }
}
