/*
 * Runs the updater's check against a local StubServer that lists version code 1, and sets the
 * installed version code through the package manager shadow. A fresh Updater is built for each
 * check, and the callback counts finished checks in an AtomicInteger. The ignore list and the
 * last-check time in TinyDB carry over between checks, so the order matters: the first check
 * stores an ignored code and the second skips it. The third, manual check resets the last-check
 * time, and the fourth check is throttled by that time.
 */
package com.renneza.guardproject.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.view.ContextThemeWrapper;

import com.renneza.deepdetective.EngineTests;
import com.renneza.guardproject.R;
import com.renneza.guardproject.TinyDB;
import com.renneza.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Update check against the server replacement, which lists version code 1 (the manifest's).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private StubServer server;
    private Activity activity;

    @Before
    public void startServer() throws Exception {
        // A plain activity supplies the context and package manager. The server starts on port 0,
        // so it takes a free port, and pointAuthAt directs the app at its base URL.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = StubServer.start(0);
        StubServer.pointAuthAt(activity, server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void newerShowsDialogIgnoredSkippedEqualUpToDateThrottled() throws Exception {
        // The update dialog needs an AppCompat theme, so the activity is wrapped in
        // Theme_AppCompat_Light.
        Context context = new ContextThemeWrapper(activity, androidx.appcompat.R.style.Theme_AppCompat_Light);
        AtomicInteger done = new AtomicInteger();

        // Installed 0 < listed 1: the automatic check shows download, cancel and the ignore box.
        setInstalledVersion(0);
        // The answer is not ready when check returns, so the test waits with EngineTests.await
        // until the callback has run once.
        new Updater(context).check(false, v -> done.incrementAndGet());
        EngineTests.await(() -> done.get() == 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.updater_download), ((Button) dialog.findViewById(R.id.mButtonPos)).getText().toString());
        ((CheckBox) dialog.findViewById(R.id.ignore)).setChecked(true);
        dialog.findViewById(R.id.mButtonNeg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new TinyDB(context).getListString("ignore_version_codes").contains("1"));

        // The next automatic check skips the ignored code.
        new Updater(context).check(false, v -> done.incrementAndGet());
        // The callback still runs and brings the count to 2, but the latest dialog is still the
        // first one, so no new dialog was shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, done.get());
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // Installed 1 = listed 1, last check 4 minutes ago: a manual check asks and says up to date.
        setInstalledVersion(1);
        // Four minutes is past the three-minute window, so this manual check does ask the server.
        // No toast exists when check returns; the up-to-date toast appears once the answer has
        // come.
        new TinyDB(context).putLong("update_last_check", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(4));
        ShadowToast.reset();
        new Updater(context).check(true, v -> done.incrementAndGet());
        assertNull(ShadowToast.getLatestToast());
        EngineTests.await(() -> done.get() == 3);
        assertEquals(activity.getString(R.string.up_to_date), ShadowToast.getTextOfLatestToast());

        // Within 3 minutes nothing is sent: the answer comes at once, before the looper runs.
        ShadowToast.reset();
        // The previous check has just reset the last-check time, so this one falls inside three
        // minutes and answers before returning: the count is already 4, and the toast is there
        // without idling.
        new Updater(context).check(true, v -> done.incrementAndGet());
        assertEquals(4, done.get());
        assertEquals(activity.getString(R.string.up_to_date), ShadowToast.getTextOfLatestToast());
    }

    private void setInstalledVersion(int versionCode) {
        // Overwrites the version code the package manager reports for this package; the updater
        // compares it with the listed 1, so 0 is older and 1 is equal.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).setLongVersionCode(versionCode);
    }
}
