/*
 * Tests NotificationCenter's posting rules, the log it keeps in PrefStore under "Notifications",
 * the screens that show that log and the ignore lists, and RunningService's foreground status
 * notification. Posting depends on enable_notification and on BlockHistory's ignore lists; each
 * package gets its own notification id, and the notification actions, once BackgroundService has
 * registered their receivers, put the package on an ignore list and cancel its notifications. The
 * status test changes protection through PrefStore plus ensureRunningService, then advances the
 * looper past the auto-protection delay.
 */
package com.renneza.cglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Collections;

/** Deep Detective's notifications, their log and ignore lists, and the status notification. */
public class NotificationCenterTest extends CglTestBase {

    private int logSize() {
        // Reads the whole stored log, so its size is the number of entries kept.
        return new PrefStore(app).getList("Notifications", NotificationCenter.NotificationItem.class).size();
    }

    @Test
    public void postsUnlessDisabledOrIgnoredKeepsFiftyAndFreeScreenIsLocked() {
        PrefStore prefs = new PrefStore(app);
        prefs.putBoolean("enable_notification", false);
        NotificationCenter.postNotification(app, "off", "com.example.a");
        assertNull(posted("com.example.a"));
        prefs.putBoolean("enable_notification", true);
        BlockHistory.addIgnoredAlways(app, "com.example.b");
        NotificationCenter.postNotification(app, "ignored", "com.example.b");
        assertNull(posted("com.example.b"));
        for (int i = 0; i < 51; i++)
            NotificationCenter.postNotification(app, "message " + i, "com.example.a");
        // 51 posts for one package leave its single notification showing message 50 and the log
        // capped at 50 entries.
        assertEquals("message 50", text(posted("com.example.a")));
        assertEquals(50, logSize());

        Activity screen = Robolectric.buildActivity(NotificationCenter.class).setup().get();
        // Without the upgrade the screen shows the only_pro overlay and hides the clear button.
        assertEquals(app.getString(R.string.only_pro), ((TextView) screen.findViewById(R.id.notification_overlay)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.b_clear_not).getVisibility());
    }

    @Test
    public void proScreenListsNewestFirstClearsAndTheActionsIgnoreTheApp() throws Exception {
        grantPro();
        Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1); // registers the actions' receivers
        NotificationCenter.postNotification(app, "older", "com.example.a");
        NotificationCenter.postNotification(app, "newer", "com.example.b");
        posted("com.example.b").actions[0].actionIntent.send();
        // The first action on b's notification and the second on a's; the assertions below show
        // the first adds to today's list, the second to the always list, and both cancel the
        // notification.
        posted("com.example.a").actions[1].actionIntent.send();
        // Idling delivers the broadcasts the sent PendingIntents raise.
        idle();
        assertTrue(BlockHistory.isIgnoredToday(app, "com.example.b"));
        assertTrue(BlockHistory.isIgnoredAlways(app, "com.example.a"));
        assertNull(posted("com.example.a"));
        assertNull(posted("com.example.b"));

        Activity screen = Robolectric.buildActivity(NotificationCenter.class).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        // The adapter is filled on a background thread, so the test polls instead of idling once.
        waitFor(() -> list.getAdapter() != null);
        // Newest first: the later post sits at position 0.
        assertEquals("newer", ((NotificationCenter.NotificationItem) list.getAdapter().getItem(0)).getMessage());
        screen.findViewById(R.id.b_clear_not).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The second menu item leads to the confirmation dialog whose positive button clears the
        // log.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, logSize());
    }

    @Test
    public void ignoredListsBothKindsAndDeletingARowRemovesIt() {
        install("com.example.a", "Aaa", false, false);
        install("com.example.b", "Bbb", false, false);
        BlockHistory.addIgnoredToday(app, "com.example.gone"); // uninstalled since: its row leaves with the first layout
        BlockHistory.addIgnoredToday(app, "com.example.a");
        BlockHistory.addIgnoredAlways(app, "com.example.b");
        Activity screen = Robolectric.buildActivity(Ignored.class).setup().get();
        idle();
        TextView todayTitle = screen.findViewById(R.id.title_ignore_today);
        // Titles count the rows: one today (Aaa, once the gone package is dropped) and one always
        // (Bbb).
        assertEquals("1 " + app.getString(R.string.ignored_today), todayTitle.getText().toString());
        assertEquals("1 " + app.getString(R.string.ignored_always), ((TextView) screen.findViewById(R.id.title_ignore_always)).getText().toString());
        assertFalse(BlockHistory.isIgnoredToday(app, "com.example.gone"));

        ListView today = screen.findViewById(R.id.ignore_today);
        assertEquals("Aaa", ((TextView) today.getChildAt(0).findViewById(R.id.tf_titel)).getText().toString());
        // getView builds a fresh row for position 0; clicking its cross removes the entry and the
        // title count drops to 0.
        today.getAdapter().getView(0, null, today).findViewById(R.id.cross).performClick();
        assertFalse(BlockHistory.isIgnoredToday(app, "com.example.a"));
        assertEquals("0 " + app.getString(R.string.ignored_today), todayTitle.getText().toString());
    }

    private String status(Service service) {
        // Each read also checks the foreground notification's id before returning its text.
        assertEquals(536787, shadowOf(service).getLastForegroundNotificationId());
        return text(shadowOf(service).getLastForegroundNotification());
    }

    /** What Main, the widget and the watch do after changing the protection. */
    private void setProtection(PrefStore prefs, boolean on) {
        prefs.putBoolean("camDisabled", on);
        // The flag is written first, then ensureRunningService and an idle let the running service
        // show the new state.
        NotificationCenter.ensureRunningService(app);
        idle();
    }

    @Test
    public void statusFollowsProtectionAndAutoProtectionTurnsItBackOn() {
        grantAdmin();
        PrefStore prefs = new PrefStore(app);
        Service service = Robolectric.buildService(RunningService.class).create().startCommand(0, 1).get();
        assertEquals(app.getString(R.string.cam_unprotected), status(service));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, RunningService.class);
        // Lists RunningService as running in the ActivityManager shadow; the status assertions
        // from here on depend on it.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        setProtection(prefs, true);
        assertEquals(app.getString(R.string.cam_protected), status(service));

        prefs.putBoolean("savekey_autotoggle", true);
        // 600000 ms: at 590000 ms protection is still off and at 610000 ms it is on again, so the
        // switch falls in that window.
        prefs.putInt("savekey_autotoggletime", 600000);
        setProtection(prefs, false);
        assertEquals(app.getString(R.string.cam_unprotected), status(service));
        idleFor(590000);
        assertFalse(prefs.getBoolean("camDisabled", false));
        idleFor(20000);
        assertTrue(prefs.getBoolean("camDisabled", false));
        assertTrue(cameraDisabled());
        assertEquals(app.getString(R.string.cam_protected), status(service));

        prefs.putBoolean("savekey_autotoggle", false);
        setProtection(prefs, false);
        // With auto-protection off, an hour of looper time leaves protection off.
        idleFor(3600000);
        assertFalse(prefs.getBoolean("camDisabled", false));
    }
}
