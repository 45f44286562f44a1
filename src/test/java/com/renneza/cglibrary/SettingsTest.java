/*
 * Exercises the settings screens of the free and the pro edition. Taps are made with performClick
 * on the switch views. The results are read back from the preference store, the activity shadow's
 * queue of started activities, the latest alert dialog and the device admin state. The free test
 * builds this package's Settings and the pro test builds the guardproject Settings activity. Both
 * call this package's static helpers, sendSupportEmail and uninstallApp.
 */
package com.renneza.cglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

    @Test
    public void freeEditionProDialogPasscodeAdminAndSupportMail() {
        PrefStore prefs = new PrefStore(app);
        Activity screen = Robolectric.buildActivity(Settings.class).setup().get();
        ShadowActivity shadow = shadowOf(screen);
        // In the free edition the sound switch opens the pro dialog instead of changing anything,
        // so enable_sound stays false.
        screen.findViewById(R.id.switch_sound).performClick();
        assertEquals(app.getString(R.string.pro_dialog_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(prefs.getBoolean("enable_sound", false));

        screen.findViewById(R.id.switch_setpasscode).performClick();
        // With no passcode stored under "Build", the switch starts the passcode screen with status
        // 1. Once a value is stored there, the same switch starts it with status 3.
        assertEquals(1, shadow.getNextStartedActivity().getIntExtra("passcode_status", 0));
        prefs.putString("Build", "1234");
        screen.findViewById(R.id.switch_setpasscode).performClick();
        assertEquals(3, shadow.getNextStartedActivity().getIntExtra("passcode_status", 0));

        screen.findViewById(R.id.switch_device_admin).performClick();
        // Without admin rights, the switch asks for them through startActivityForResult with
        // ACTION_ADD_DEVICE_ADMIN and a fixed request code.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(231422, request.requestCode);
        grantAdmin();
        // Once admin is granted, the same switch removes it, and the switch image becomes
        // ic_switch_off.
        screen.findViewById(R.id.switch_device_admin).performClick();
        assertFalse(DeviceAdminUtil.isAdminActive(app));
        assertEquals(R.drawable.ic_switch_off, shadowOf(((ImageView) screen.findViewById(R.id.switch_device_admin)).getDrawable()).getCreatedFromResId());

        Settings.sendSupportEmail(screen);
        // The mail intent is read from the EXTRA_INTENT extra of the started intent. Its body text
        // must contain the app's package name.
        Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@vendor.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(app.getPackageName()));
    }

    @Test
    public void proAutoProtectionTimeAndUninstall() throws Exception {
        grantPro();
        grantAdmin();
        PrefStore prefs = new PrefStore(app);
        Activity screen = Robolectric.buildActivity(com.renneza.guardproject.activity.Settings.class).setup().get();
        TextView autoText = screen.findViewById(R.id.tv_autoprotection);
        screen.findViewById(R.id.switch_auto_protection).performClick();
        // Item 1 of the time dialog stores 600000 ms, and the label shows it as ": 10 min". The
        // next click on the switch, with no item chosen, shows never.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(600000, prefs.getInt("savekey_autotoggletime", 0));
        assertTrue(autoText.getText().toString().endsWith(": 10 min"));
        screen.findViewById(R.id.switch_auto_protection).performClick();
        assertTrue(autoText.getText().toString().endsWith(app.getString(R.string.never)));

        prefs.putBoolean("camDisabled", true);
        // Stores camDisabled and refreshes, which puts the camera into the blocked state that the
        // uninstall must then undo.
        CameraBlocker.refresh(app);
        Settings.uninstallApp(screen);
        // uninstallApp finishes asynchronously, so the test polls until the delete activity is
        // queued. By then protection and admin are off, and both services are stopped,
        // RunningService first.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_DELETE, shadowOf(screen).getNextStartedActivity().getAction());
        assertFalse(prefs.getBoolean("camDisabled", true));
        assertFalse(DeviceAdminUtil.isAdminActive(app));
        assertEquals(RunningService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
