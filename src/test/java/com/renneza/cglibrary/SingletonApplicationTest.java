/*
 * Tests the application class's start: the saved language, the crash handler, and Deep Detective
 * live with its alarms. The live test starts the stub server through EngineTests.startEngine and
 * adds a yearly subscription purchase. It then turns live on from the Deep Detective screen and
 * fires the app's alarms by action through the alarm manager shadow. The finally blocks restore
 * the thread handlers and call liveOff and stopEngine. That way no later test inherits an armed
 * engine, the static engine instance or the running server.
 */
package com.renneza.cglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.renneza.deepdetective.EngineTests;
import com.renneza.deepdetective.database.Database;
import com.renneza.guardproject.CheckActivity;
import com.renneza.guardproject.activity.ActivityDeepDetective;
import com.renneza.guardproject.utility.Statistics;
import com.renneza.guardproject.utility.Utility;
import com.renneza.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.Date;

public class SingletonApplicationTest extends CglTestBase {

    /** The app start applies the saved language and sets the crash handler. */
    @Test
    public void startAppliesSavedLanguageAndSetsCrashHandler() {
        SingletonApplication app = (SingletonApplication) RuntimeEnvironment.getApplication();
        // The global default handler and this thread's own handler are both saved, then a
        // recording default is installed. The one-element array lets the lambda store the
        // Throwable it is given.
        Thread.UncaughtExceptionHandler previousDefault = Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler original = Thread.currentThread().getUncaughtExceptionHandler();
        final Throwable[] handedOn = {null};
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        try {
            new PrefStore(app).putString("language", "de");
            // onCreate is called again by hand after the language is stored. Only the first locale
            // of the configuration's list is checked.
            app.onCreate();

            assertEquals("de", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
            Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
            assertTrue(handler instanceof CrashHandler);

            // A crash goes to the day's log, then on to the default handler.
            RuntimeException crash = new RuntimeException("boom");
            // Calling uncaughtException directly does not end the thread. The message must then
            // appear in the first entry of today's Statistics log, and the same Throwable must
            // reach the recording default.
            handler.uncaughtException(Thread.currentThread(), crash);
            assertTrue(Statistics.get(app, new Date()).logfile.get(0).getEntry().contains("boom"));
            assertSame(crash, handedOn[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previousDefault);
            Thread.currentThread().setUncaughtExceptionHandler(original);
        }
    }

    /**
     * Finds a scheduled alarm by the action of the intent saved in its PendingIntent. It returns
     * the first match, or null if no alarm has that action.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                return alarm;
        return null;
    }

    private void fire(String action) {
        // The alarm fires at once, whatever its trigger time. idle() then runs the main looper so
        // the receiver it targets has finished before fire returns.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm(action));
        idle();
    }

    /** A restart of the device clears every alarm; then the app starts afresh. */
    private void restart() {
        // Every alarm is cancelled by its PendingIntent before onCreate runs, so any alarm found
        // afterwards was set by the start alone.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            alarms.cancel(alarm.operation);
        ((SingletonApplication) app).onCreate();
    }

    private void packageAdded(String packageName) {
        // Sends the broadcast through the application, so every receiver registered for the action
        // gets it, not just one picked out by the test.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        idle();
    }

    /** The app arms Deep Detective live for a subscriber who turns it on, and releases it when turned off. */
    @Test
    public void liveUpdatesSignaturesAndReportsSpywareWhileOn() throws Exception {
        StubServer server = EngineTests.startEngine(app);
        try {
            install("com.example.spycam", "SpyCam", false, false);
            install("com.example.clean", "Clean", false, false);
            // A purchase carrying only the yearly subscription id is added to the billing test
            // list. checkProfessional then runs with it before the screen is opened.
            BillingClient.testPurchases.add(new Purchase("{\"productId\":\"com.renneza.cameraguardfree.sub.year\"}", ""));
            CheckActivity.checkProfessional(app, null);
            idle();
            // Turned on offline, so the screen's own first download fails; the update alarm loads the list.
            server.stop();
            ActivityDeepDetective screen = Robolectric.buildActivity(ActivityDeepDetective.class).setup().get();
            screen.findViewById(R.id.dd_live).performClick();
            idle();
            // The new server's base URL can differ from the first one's, so Auth is pointed at it
            // again before the update alarm fires.
            server = StubServer.start(0);
            StubServer.pointAuthAt(app, server.baseUrl());
            fire(app.getPackageName() + "_signature_update");
            // await keeps idling the main looper until the stored signature version reads
            // dd-live-1, and fails after about 500 rounds.
            EngineTests.await(() -> "dd-live-1".equals(Database.getVersion(app)));

            // The scheduled scan (stubs/server/data/signatures.json lists com.example.spycam).
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            fire(Utility.IntentFilter.deepDetectiveScan(app));
            // The scan posts exactly one notification, for the listed package, with the malware
            // name and the app label filled into spyware_found.
            assertEquals(1, shadowOf(notifications).size());
            assertEquals(app.getString(R.string.spyware_found, "Sample.SpyCam.A", "SpyCam"), text(posted("com.example.spycam")));
            assertNotNull("next scan set", alarm(Utility.IntentFilter.deepDetectiveScan(app)));

            notifications.cancelAll();
            packageAdded("com.example.clean");
            packageAdded("com.example.spycam");
            // Of the two added packages only the listed one posts, so the count is still 1.
            assertEquals(1, shadowOf(notifications).size());
            assertNotNull(posted("com.example.spycam"));

            notifications.cancelAll();
            // The second click turns live off, so a later add of the listed package posts nothing.
            screen.findViewById(R.id.dd_live).performClick();
            idle();
            packageAdded("com.example.spycam");
            assertNull(posted("com.example.spycam"));
            // Alarms do not outlive a restart; the app's start sets the scan again only while live
            // is on, for the chosen day (Tuesday, 03:00, the stored default).
            restart();
            assertNull(alarm(Utility.IntentFilter.deepDetectiveScan(app)));
            screen.findViewById(R.id.dd_live).performClick();
            idle();
            restart();
            Calendar next = Calendar.getInstance();
            // The scan alarm set by the restart must lie in the future, on a Tuesday at hour 3.
            next.setTimeInMillis(alarm(Utility.IntentFilter.deepDetectiveScan(app)).triggerAtTime);
            assertTrue(next.getTimeInMillis() > System.currentTimeMillis());
            assertEquals(Calendar.TUESDAY, next.get(Calendar.DAY_OF_WEEK));
            assertEquals(3, next.get(Calendar.HOUR_OF_DAY));
        } finally {
            EngineTests.liveOff(app);
            EngineTests.stopEngine(server);
        }
    }
}
