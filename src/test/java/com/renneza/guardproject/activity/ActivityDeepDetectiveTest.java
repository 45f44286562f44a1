/*
 * Drives ActivityDeepDetective through usage access, subscription gating, signature updates and
 * the live schedule in one test. The standard switch follows the usage-stats app op: with
 * MODE_DEFAULT a tap only opens a dialog that leads to the usage access settings, and after the op
 * is set to MODE_ALLOWED a pause and resume turn the switch on. Signature updates go against the
 * StubServer started by EngineTests. A purchase added to BillingClient.testPurchases and checked
 * by CheckActivity.checkProfessional makes the next screen built a subscriber's. tearDown turns
 * live off, clears purchases and stops the server so no state leaks into other tests.
 */
package com.renneza.guardproject.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.renneza.deepdetective.EngineTests;
import com.renneza.guardproject.CheckActivity;
import com.renneza.guardproject.R;
import com.renneza.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The Deep Detective settings. */
@RunWith(RobolectricTestRunner.class)
public class ActivityDeepDetectiveTest {
    /**
     * Stays null if the test fails before the engine starts, hence the null check in tearDown.
     */
    private StubServer server;

    @After
    public void tearDown() {
        EngineTests.liveOff(RuntimeEnvironment.getApplication());
        BillingClient.testPurchases.clear();
        if (server != null) server.stop();
    }

    /** The next time at 03:00 (the stored default) on a Monday or Tuesday that is still ahead. */
    private static long nextMondayOrTuesdayAtThree() {
        // Rolls forward one day at a time from today at 03:00 until the time lies after now and
        // falls on Monday or Tuesday; on a Tuesday at 10:00, today's 03:00 is already past, so
        // Wednesday through Sunday are skipped and Monday 03:00 is returned.
        Calendar now = Calendar.getInstance();
        Calendar run = (Calendar) now.clone();
        run.set(Calendar.HOUR_OF_DAY, 3);
        run.set(Calendar.MINUTE, 0);
        run.set(Calendar.SECOND, 0);
        run.set(Calendar.MILLISECOND, 0);
        while (!run.after(now) || (run.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY && run.get(Calendar.DAY_OF_WEEK) != Calendar.TUESDAY))
            run.add(Calendar.DAY_OF_MONTH, 1);
        return run.getTimeInMillis();
    }

    @Test
    public void standardSwitchLiveForSubscribersScheduleAndSignatureUpdate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = EngineTests.startEngine(context);

        // Without usage access the standard switch is off; turning it on asks for the access.
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE));
        // MODE_DEFAULT leaves usage access ungranted, so the switch must start off.
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_DEFAULT);
        ActivityController<ActivityDeepDetective> controller = Robolectric.buildActivity(ActivityDeepDetective.class).setup();
        ActivityDeepDetective free = controller.get();
        SwitchCompat standard = free.findViewById(R.id.switchDD);
        assertFalse(standard.isChecked());
        free.findViewById(R.id.dd_std).performClick();
        // The tap leaves both the switch and the stored setting off until access is actually
        // granted.
        assertFalse(standard.isChecked());
        assertFalse(Settings.isDeepDetectiveStdEnabled(free));
        ShadowDialog.getLatestDialog().findViewById(R.id.mButtonPos).performClick();
        assertEquals(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(free).getNextStartedActivity().getAction());
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Pausing and resuming after the grant mimics coming back from the settings screen; the
        // resumed screen turns the switch on and shows the toast.
        controller.pause().resume();
        assertTrue(standard.isChecked());
        assertTrue(Settings.isDeepDetectiveStdEnabled(free));
        assertEquals(free.getString(R.string.deepDetectiveStd_permissionSet), ShadowToast.getTextOfLatestToast());

        // The live part is for subscribers: others are sent to the upgrades.
        free.findViewById(R.id.dd_live).performClick();
        assertEquals(ActivityInApp.class.getName(), shadowOf(free).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Settings.isDeepDetectiveLiveEnabled(free));

        // "Update signatures" against the server replacement, then with the server down.
        TextView version = free.findViewById(R.id.signature);
        assertEquals("dd-live-0", version.getText().toString());
        free.findViewById(R.id.mButtonUpdateSignature).performClick();
        // The update runs asynchronously, so the test waits until the version label shows
        // dd-live-1.
        EngineTests.await(() -> "dd-live-1".equals(version.getText().toString()));
        assertEquals(free.getString(R.string.success_dd_live_signature_update), ShadowToast.getTextOfLatestToast());
        server.stop();
        free.findViewById(R.id.mButtonUpdateSignature).performClick();
        // With the server stopped, the same button ends with the signature error toast.
        EngineTests.await(() -> free.getString(R.string.error_signature).equals(ShadowToast.getTextOfLatestToast()));

        // A subscriber (through the real restore check) turns live on and picks Monday besides the
        // default Tuesday: the choice is stored and the next run is scheduled.
        BillingClient.testPurchases.add(new Purchase("{\"productId\":\"com.renneza.cameraguardfree.sub.year\"}", ""));
        CheckActivity.checkProfessional(context, null);
        // Idling the main looper runs any work posted by the check before the subscriber screen is
        // built.
        shadowOf(Looper.getMainLooper()).idle();
        ActivityDeepDetective subscriber = Robolectric.buildActivity(ActivityDeepDetective.class).setup().get();
        subscriber.findViewById(R.id.dd_live).performClick();
        assertTrue(Settings.isDeepDetectiveLiveEnabled(subscriber));
        assertEquals(View.VISIBLE, subscriber.findViewById(R.id.ddLiveSettings).getVisibility());
        subscriber.findViewById(R.id.monday).performClick();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        long trigger = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        // The scheduled alarm must land within one second of the next Monday or Tuesday at 03:00,
        // since both days are now selected.
        assertTrue(Math.abs(trigger - nextMondayOrTuesdayAtThree()) < 1000);
        // A selected day's label is drawn in the accent colour.
        assertEquals(subscriber.getColor(R.color.colorAccent), ((TextView) subscriber.findViewById(R.id.monday)).getCurrentTextColor());
    }
}
