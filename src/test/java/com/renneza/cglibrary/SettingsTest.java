package com.renneza.cglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends CglTestBase {

    private static int image(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void freeEditionSwitchesRowsAndAdmin() {
        PrefStore prefs = new PrefStore(app);
        Activity screen = Robolectric.buildActivity(Settings.class).setup().get();
        ShadowActivity shadow = shadowOf(screen);

        // Pro-gated switches show the pro dialog and store nothing; notifications flip.
        screen.findViewById(R.id.switch_startup).performClick();
        assertEquals(app.getString(R.string.pro_dialog_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(prefs.getBoolean("autorun_boot", false));
        screen.findViewById(R.id.switch_notifications).performClick();
        assertFalse(prefs.getBoolean("enable_notification", true));
        assertEquals(R.drawable.ic_switch_off, image(screen, R.id.switch_notifications));

        // Passcode row: set (1) without a passcode, remove (3) with one.
        screen.findViewById(R.id.switch_setpasscode).performClick();
        assertEquals(1, shadow.getNextStartedActivity().getIntExtra("passcode_status", 0));
        prefs.putString("Build", "1234");
        screen.findViewById(R.id.switch_setpasscode).performClick();
        assertEquals(3, shadow.getNextStartedActivity().getIntExtra("passcode_status", 0));

        screen.findViewById(R.id.ignored_apps).performClick();
        assertEquals(Ignored.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.change_language).performClick();
        assertEquals(3, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);

        // Device admin: asked for with the code Main waits for, removed when active.
        screen.findViewById(R.id.switch_device_admin).performClick();
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(231422, request.requestCode);
        grantAdmin();
        screen.findViewById(R.id.switch_device_admin).performClick();
        assertFalse(DeviceAdminUtil.isAdminActive(app));
        assertEquals(R.drawable.ic_switch_off, image(screen, R.id.switch_device_admin));

        // Support mail through a chooser, with the device details.
        Settings.sendSupportEmail(screen);
        Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@vendor.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(app.getPackageName()));
    }

    @Test
    public void proSwitchesAutoProtectionTimeAndUninstall() throws Exception {
        grantPro();
        grantAdmin();
        PrefStore prefs = new PrefStore(app);
        Activity screen = Robolectric.buildActivity(com.renneza.guardproject.activity.Settings.class).setup().get();
        TextView autoText = screen.findViewById(R.id.tv_autoprotection);

        screen.findViewById(R.id.switch_sound).performClick();
        assertTrue(prefs.getBoolean("enable_sound", false));
        assertEquals(R.drawable.ic_switch_on, image(screen, R.id.switch_sound));

        screen.findViewById(R.id.switch_auto_protection).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(prefs.getBoolean("savekey_autotoggle", false));
        assertEquals(600000, prefs.getInt("savekey_autotoggletime", 0));
        assertTrue(autoText.getText().toString().endsWith(": 10 min"));
        screen.findViewById(R.id.switch_auto_protection).performClick();
        assertTrue(autoText.getText().toString().endsWith(app.getString(R.string.never)));

        // Uninstall: camera on again, services stopped, admin removed, then the system screen.
        prefs.putBoolean("camDisabled", true);
        CameraBlocker.refresh(app);
        Settings.uninstallApp(screen);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_DELETE, shadowOf(screen).getNextStartedActivity().getAction());
        assertFalse(prefs.getBoolean("camDisabled", true));
        assertFalse(DeviceAdminUtil.isAdminActive(app));
        assertEquals(RunningService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
