/*
 * Robolectric tests of the Main activity: camera protection through the device-admin flow, the
 * drawer menu and buttons, the sliding log panel with its export, and the passcode and back-press
 * rules. Static helpers idle the main looper, read the next started activity or service from
 * Robolectric's queues, and set the usage-stats app-op. That app-op decides in the first test
 * whether a usage-access dialog appears or BackgroundService starts. Each test builds a fresh
 * activity and drives it through clicks, listener calls and delivered results.
 */
package com.renneza.cameraguardfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.renneza.cglibrary.Authentication;
import com.renneza.cglibrary.BackgroundService;
import com.renneza.cglibrary.DeepDetective;
import com.renneza.cglibrary.DeviceAdmin;
import com.renneza.cglibrary.NotificationCenter;
import com.renneza.cglibrary.PermissionApps;
import com.renneza.cglibrary.PrefStore;
import com.renneza.cglibrary.RunningService;
import com.renneza.cglibrary.Settings;
import com.renneza.cglibrary.Whitelist;
import com.renneza.guardproject.TinyDB;
import com.renneza.guardproject.activity.ActivityConsole;
import com.renneza.guardproject.activity.ActivityInApp;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null both when nothing was started and when the started intent has no component, so
     * an implicit intent reads the same as none.
     */
    private static String startedClass(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Drains Robolectric's queue of started services until one matches. Every intent checked on
     * the way is consumed, so passing a class that never starts, such as Void, empties the queue.
     */
    private static boolean serviceStarted(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service.getName().equals(intent.getComponent().getClassName()))
                return true;
        }
        return false;
    }

    /**
     * Sets the GET_USAGE_STATS op for this app's own uid and package in the shadow AppOpsManager.
     */
    private static void setUsageAccess(Activity activity, int mode) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), activity.getPackageName(), mode);
    }

    /** Lets the drawer's slide animation run to its end (nothing draws under Robolectric). */
    private static void settle(DrawerLayout drawer) {
        // Three computeScroll calls step the drawer's scroller to its final position once the
        // clock has moved past the animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < 3; i++)
            drawer.computeScroll();
        idle();
    }

    @Test
    public void protectAsksForAdminThenAppliesTheChoiceAndResumeReappliesIt() {
        // The controller is kept so the test can pause and resume the same activity later.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        idle();
        ComponentName admin = new ComponentName(main, DeviceAdmin.class);
        DevicePolicyManager policy = main.getSystemService(DevicePolicyManager.class);
        TextView status = main.findViewById(R.id.status);

        main.findViewById(R.id.b_protect).performClick();
        // Without an active admin, the click only launches the add-admin request for a result, and
        // camDisabled stays false until that result arrives.
        Intent adminRequest = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, adminRequest.getAction());
        assertFalse(new PrefStore(main).getBoolean("camDisabled", false));

        // The admin is made active before the result is delivered, so the policy calls that follow
        // have a live admin to act through.
        shadowOf(policy).setActiveAdmin(admin);
        setUsageAccess(main, AppOpsManager.MODE_IGNORED);
        serviceStarted(Void.class); // forget the services started so far
        // Delivering RESULT_OK for the same request intent routes it to Main's result handling,
        // which should disable the camera, store camDisabled and start RunningService.
        shadowOf(main).receiveResult(adminRequest, Activity.RESULT_OK, null);
        idle();
        assertTrue(policy.getCameraDisabled(admin));
        assertTrue(new PrefStore(main).getBoolean("camDisabled", false));
        assertEquals(main.getString(R.string.device_protected), status.getText().toString());
        assertEquals(main.getResources().getColor(R.color.green), status.getCurrentTextColor());
        assertTrue(ShadowToast.showedToast(main.getString(R.string.cam_protected)));
        assertTrue(serviceStarted(RunningService.class));
        // No usage access yet: the first grant asks for it a second later.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        // With the admin now active, a second click turns protection off directly, with no new
        // admin request.
        main.findViewById(R.id.b_protect).performClick();
        idle();
        assertFalse(policy.getCameraDisabled(admin));
        assertEquals(main.getString(R.string.device_unprotected), status.getText().toString());

        // Changed elsewhere: the next resume applies it and starts Deep Detective.
        new PrefStore(main).putBoolean("camDisabled", true);
        setUsageAccess(main, AppOpsManager.MODE_ALLOWED);
        // Pausing and then resuming makes Main reapply the camDisabled value changed in PrefStore.
        controller.pause().resume();
        idle();
        assertTrue(policy.getCameraDisabled(admin));
        assertEquals(main.getString(R.string.device_protected), status.getText().toString());
        assertTrue(serviceStarted(BackgroundService.class));
    }

    @Test
    public void drawerMenuRowsAndButtonsOpenTheirScreens() {
        // Stored before launch, so the later dash check shows the counter is not filled from this
        // value.
        new TinyDB(RuntimeEnvironment.getApplication()).putInt("detected_today", 5);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        idle();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        main.findViewById(R.id.b_open_settings).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // Free edition: the counters stay as laid out, the graph is drawn.
        assertEquals("-", ((TextView) main.findViewById(R.id.blocked_today)).getText().toString());
        assertEquals(1, ((android.view.ViewGroup) main.findViewById(R.id.graph)).getChildCount());

        ListView menu = main.findViewById(R.id.listView);
        // Eight rows: each of the first seven starts one screen in the listed order, and the
        // eighth shows a dialog without starting an activity.
        assertEquals(8, menu.getAdapter().getCount());
        Class<?>[] screens = {ActivityConsole.class, DeepDetective.class, Whitelist.class, PermissionApps.class,
                NotificationCenter.class, ActivityInApp.class, Settings.class};
        for (int i = 0; i < screens.length; i++) {
            // startedClass consumes the intent on each call, so every row is checked only against
            // the activity it started.
            menu.performItemClick(null, i, i);
            assertEquals(screens[i].getName(), startedClass(main));
        }
        menu.performItemClick(null, 7, 7);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(startedClass(main));

        main.findViewById(R.id.graph).performClick();
        assertEquals(ActivityConsole.class.getName(), startedClass(main));
        main.findViewById(R.id.get_pro2).performClick();
        assertEquals(ActivityInApp.class.getName(), startedClass(main));
        // These four buttons only need to start some activity, so only a non-null intent is
        // checked.
        for (int id : new int[]{R.id.b_help, R.id.b_share, R.id.b_like, R.id.b_moreapps}) {
            main.findViewById(id).performClick();
            assertNotNull(shadowOf(main).getNextStartedActivity());
        }
    }

    @Test
    public void logPanelShowsTodaysLogNewestFirstAndExportsIt() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        idle();
        SlidingUpPanelLayout panel = main.findViewById(R.id.sliding_layout);
        // The listener is read from the panel's private field, so the test can call the slide,
        // collapse and expand callbacks directly instead of dragging.
        SlidingUpPanelLayout.PanelSlideListener listener = ReflectionHelpers.getField(panel, "mPanelSlideListener");
        TextView log = main.findViewById(R.id.logfile);
        // The options button stays disabled until the panel has shown a non-empty log.
        assertFalse(main.findViewById(R.id.logfile_options).isEnabled());

        // Empty log: export is disabled.
        listener.onPanelSlide(panel, 0.5f);
        main.findViewById(R.id.logfile_options).performClick();
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).isEnabled());
        listener.onPanelCollapsed(panel);

        // Entries are stored oldest first and shown newest first, each followed by a newline, so
        // a, b, c becomes "c\nb\na\n".
        new TinyDB(main).putListString("Logfile_today", new ArrayList<>(Arrays.asList("a", "b", "c")));
        listener.onPanelSlide(panel, 0.2f);
        listener.onPanelExpanded(panel);
        assertEquals("c\nb\na\n", log.getText().toString());
        assertTrue(main.findViewById(R.id.logfile_options).isEnabled());

        main.findViewById(R.id.logfile_options).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem export = popup.getMenu().getItem(0);
        assertTrue(export.isEnabled());
        // AsyncTask work runs inline, so the file is written and the chooser started by the time
        // the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(export);
        idle();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.renneza.cameraguardfree.fileprovider", uri.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The shared file lives in the external files dir under the URI's last path segment, and
        // its content must match the panel text.
        File written = new File(main.getExternalFilesDir(null), uri.getLastPathSegment());
        assertEquals("c\nb\na\n", new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8));

        // A denied result for this request code must show the need_permission toast.
        main.onRequestPermissionsResult(93728, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.need_permission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passcodeOpensAuthenticationAndBackClosesDrawerThenNeedsTwoPresses() {
        // Storing a value under Build before launch makes Main start Authentication as soon as it
        // is set up.
        new PrefStore(RuntimeEnvironment.getApplication()).putString("Build", "1234");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        idle();
        assertEquals(Authentication.class.getName(), startedClass(main));

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        // With the drawer open, back only closes it: no toast is shown and the activity does not
        // finish.
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertNull(ShadowToast.getTextOfLatestToast());

        // The first back press with the drawer closed shows back_again and keeps the activity
        // alive.
        main.onBackPressed();
        assertEquals(main.getString(R.string.back_again), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Three seconds later the earlier press has expired, so the next press counts as a first
        // press again; only two presses inside that window finish the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
