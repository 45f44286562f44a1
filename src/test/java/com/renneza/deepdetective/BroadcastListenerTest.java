/*
 * Tests BroadcastListener, which turns package broadcasts and a scheduled alarm into calls on the
 * engine's listeners. setUp starts a fresh engine against the stub server. tearDown releases the
 * listener before stopEngine, so no registration or static instance carries into the next test.
 * The package test loads the signature list first, records each callback in three lists and checks
 * them after every broadcast. The update test checks the alarm's timing, then that firing it loads
 * version dd-live-1 and arms a next alarm.
 */
package com.renneza.deepdetective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.renneza.deepdetective.cloud.Cloud;
import com.renneza.deepdetective.database.Database;
import com.renneza.deepdetective.spyware.Spyware;
import com.renneza.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BroadcastListenerTest {
    private Context context;
    private StubServer server;
    private BroadcastListener broadcastListener;

    /**
     * The lists fill in callback order. JUnit makes a new instance for each test method, so every
     * test starts with empty lists.
     */
    private final List<String> spyware = new ArrayList<>(), newPackages = new ArrayList<>(), removed = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = EngineTests.startEngine(context);
        broadcastListener = new BroadcastListener(context);
    }

    @After
    public void tearDown() throws Exception {
        broadcastListener.release();
        EngineTests.stopEngine(server);
    }

    /** Installs packageName with an APK file holding apkText, installed now by the clock the framework reads. */
    private void install(String packageName, String apkText) throws Exception {
        // The APK is a plain file in the cache directory holding apkText, so any hash of it
        // depends only on that text.
        File apk = new File(context.getCacheDir(), packageName + ".apk");
        Files.write(apk.toPath(), apkText.getBytes(StandardCharsets.UTF_8));
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // The install time comes from ShadowSystem, so the package counts as installed today by
        // the clock the framework reads.
        info.firstInstallTime = ShadowSystem.currentTimeMillis();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private void broadcast(String action, String packageName, boolean replacing) {
        // EXTRA_REPLACING is always put, as true or false. The main looper is idled so the
        // registered receiver has run when this returns.
        context.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)).putExtra(Intent.EXTRA_REPLACING, replacing));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The served list (stubs/server/data/signatures.json) names com.example.spycam, and com.example.recorder with the SHA-256 of "sample recorder apk". */
    @Test
    public void newPackageScan() throws Exception {
        EngineTests.Answer loaded = new EngineTests.Answer();
        // The signatures have to be in the database before any package is scanned, so the test
        // waits for the load to answer and requires success.
        Cloud.loadEntries(context, false, loaded);
        EngineTests.await(loaded::answered);
        assertTrue(loaded.success);

        broadcastListener.registerPackageChanges(new Listener.PackageChanged() {
            @Override
            public void detectedNewPackage(String package_name) {
                newPackages.add(package_name);
            }

            @Override
            public void detectedNewSpyware(Spyware found) {
                spyware.add(found.getMalwareName());
            }

            @Override
            public void packageRemoved(String package_name) {
                removed.add(package_name);
            }
        });

        install("com.example.spycam", "any apk");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.spycam", false);
        // The match here is by package name, since this APK's text is arbitrary.
        assertEquals(Collections.singletonList("Sample.SpyCam.A"), spyware);

        // Same package name, other APK: no spyware, but a new package installed today.
        install("com.example.recorder", "another apk");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.recorder", false);
        assertEquals(1, spyware.size());
        // Each add without replacing reports the package as new, in broadcast order.
        assertEquals(Arrays.asList("com.example.spycam", "com.example.recorder"), newPackages);

        // An update to the listed APK is scanned too.
        install("com.example.recorder", "sample recorder apk");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.recorder", true);
        // The replacing add is scanned, and this time the APK's hash matches. newPackages stays at
        // 2, so an update is not reported as a new package.
        assertEquals(Arrays.asList("Sample.SpyCam.A", "Sample.Recorder.B"), spyware);
        assertEquals(2, newPackages.size());

        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.spycam", false);
        // The removal is reported by package name.
        assertEquals(Collections.singletonList("com.example.spycam"), removed);
    }

    @Test
    public void scheduledUpdates() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        EngineTests.Answer answer = new EngineTests.Answer();
        long now = System.currentTimeMillis();
        broadcastListener.registerUpdates(answer);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // A sum of zero means both the minute and the second are zero, so the alarm falls on the
        // hour, such as 04:00:00, within the next 24 hours.
        assertEquals(0, at.get(Calendar.MINUTE) + at.get(Calendar.SECOND));
        assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + TimeUnit.DAYS.toMillis(1));

        // Fires the alarm at once and idles the looper. await then waits for the update's answer
        // to arrive on the main looper.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        EngineTests.await(answer::answered);
        assertTrue(answer.success);
        assertEquals("dd-live-1", Database.getVersion(context));
        // After firing, an alarm is scheduled again, so the updates keep repeating.
        assertNotNull("next alarm armed", alarms.peekNextScheduledAlarm());
    }
}
