package com.renneza.cglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPopupMenu;

public class NotificationCenterTest extends CglTestBase {

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private int logSize() {
        return new PrefStore(app).getList("Notifications", NotificationCenter.NotificationItem.class).size();
    }

    @Test
    public void postsUnlessDisabledOrIgnoredKeepsFiftyAndFreeScreenIsLocked() {
        PrefStore prefs = new PrefStore(app);
        prefs.putBoolean("enable_notification", false);
        NotificationCenter.postNotification(app, "off", "com.example.a");
        prefs.putBoolean("enable_notification", true);
        BlockHistory.addIgnoredAlways(app, "com.example.b");
        NotificationCenter.postNotification(app, "ignored", "com.example.b");
        assertEquals(0, notifications().size());

        for (int i = 0; i < 51; i++)
            NotificationCenter.postNotification(app, "message " + i, "com.example.a");
        assertEquals(1, notifications().size());
        assertEquals(50, logSize());

        Activity screen = Robolectric.buildActivity(NotificationCenter.class).setup().get();
        assertEquals(app.getString(R.string.only_pro), ((TextView) screen.findViewById(R.id.notification_overlay)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.b_clear_not).getVisibility());
    }

    @Test
    public void proScreenListsNewestFirstClearsAndTheActionsIgnoreTheApp() throws Exception {
        grantPro();
        // The running watch registers the receivers of the notification's two actions.
        Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        NotificationCenter.postNotification(app, "older", "com.example.a");
        NotificationCenter.postNotification(app, "newer", "com.example.b");
        int idB = NotificationCenter.notificationIdFor("com.example.b");
        notifications().getNotification(idB).actions[0].actionIntent.send();
        notifications().getNotification(NotificationCenter.notificationIdFor("com.example.a")).actions[1].actionIntent.send();
        idle();
        assertTrue(BlockHistory.isIgnoredToday(app, "com.example.b"));
        assertTrue(BlockHistory.isIgnoredAlways(app, "com.example.a"));
        assertEquals(0, notifications().size());

        Activity screen = Robolectric.buildActivity(NotificationCenter.class).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        assertEquals("newer", ((NotificationCenter.NotificationItem) list.getAdapter().getItem(0)).getMessage());

        screen.findViewById(R.id.b_clear_not).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.notification_overlay).getVisibility());
        assertEquals(0, logSize());
    }

    @Test
    public void ignoredListsBothKindsAndDeletingARowRemovesIt() {
        install("com.example.a", "Aaa", false, false);
        install("com.example.b", "Bbb", false, false);
        BlockHistory.addIgnoredToday(app, "com.example.a");
        BlockHistory.addIgnoredAlways(app, "com.example.b");

        Activity screen = Robolectric.buildActivity(Ignored.class).setup().get();
        TextView todayTitle = screen.findViewById(R.id.title_ignore_today);
        assertEquals("1 " + app.getString(R.string.ignored_today), todayTitle.getText().toString());
        assertEquals("1 " + app.getString(R.string.ignored_always), ((TextView) screen.findViewById(R.id.title_ignore_always)).getText().toString());
        ListView today = screen.findViewById(R.id.ignore_today);
        today.getAdapter().getView(0, null, today).findViewById(R.id.cross).performClick();
        assertFalse(BlockHistory.isIgnoredToday(app, "com.example.a"));
        assertEquals("0 " + app.getString(R.string.ignored_today), todayTitle.getText().toString());
        assertTrue(BlockHistory.isIgnoredAlways(app, "com.example.b"));
    }
}
