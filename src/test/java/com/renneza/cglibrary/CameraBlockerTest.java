/*
 * Checks that CameraBlocker keeps the stored wish to block the camera (camDisabled in PrefStore)
 * apart from the device policy, and changes the policy only while the app's DeviceAdmin component
 * is an active admin. A local broadcast receiver counts "update.gui" broadcasts so the test can
 * tell how many screen refreshes the steps cause. The first half runs without an admin and also
 * checks the intent that asks for one; the second activates the admin through the
 * DevicePolicyManager shadow and turns the block off and back on.
 */
package com.renneza.cglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.renneza.guardproject.protection.Protection;
import com.renneza.guardproject.utility.admin.Admin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CameraBlockerTest {

    @Test
    public void policyFollowsStoredWishOnlyWithActiveAdmin() {
        Context context = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(context, DeviceAdmin.class);
        // A one-element array so the anonymous receiver can raise a count the test method reads.
        final int[] guiUpdates = {0};
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                guiUpdates[0]++;
            }
        }, new IntentFilter("com.renneza.cglibrary.update.gui"));

        // Without admin the wish is kept but the policy is left alone; admin is asked for with
        // the code Main waits for.
        new PrefStore(context).putBoolean("camDisabled", true);
        assertFalse(DeviceAdminUtil.isAdminActive(context));
        CameraBlocker.refresh(context);
        // getCameraDisabled(null) asks across all admins, so false means no admin disables the
        // camera.
        assertFalse(dpm.getCameraDisabled(null));
        assertTrue(CameraBlocker.isBlocked(context) && Protection.isEnabled(context));
        shadowOf(Looper.getMainLooper()).idle();
        // Idling delivers the queued local broadcast; exactly one update is expected from this
        // refresh.
        assertEquals(1, guiUpdates[0]);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceAdminUtil.requestAdmin(activity);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(231422, request.requestCode);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());

        // With admin the wish is applied; lifting the block leaves the wish, which applyBlock
        // re-asserts.
        shadowOf(dpm).setActiveAdmin(admin);
        // Once the shadow marks the component active, Admin and DeviceAdminUtil must agree on it.
        assertTrue(Admin.isActive(context) && admin.equals(Admin.getAdmin(context)));
        CameraBlocker.refresh(context);
        assertTrue(dpm.getCameraDisabled(admin));
        CameraBlocker.setBlocked(context, false);
        assertFalse(dpm.getCameraDisabled(admin));
        assertTrue(CameraBlocker.isBlocked(context));
        CameraBlocker.applyBlock(context);
        assertTrue(dpm.getCameraDisabled(admin));
        shadowOf(Looper.getMainLooper()).idle();
        // Between the first idle and this one, the refresh, setBlocked and applyBlock together
        // produced exactly one more delivered update.
        assertEquals(2, guiUpdates[0]);
    }
}
