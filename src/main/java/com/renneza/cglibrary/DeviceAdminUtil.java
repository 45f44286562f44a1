/*
 * Finds the device policy service and the DeviceAdmin component, reports whether that admin is
 * active, and starts the system request to activate it. The policy manager refuses camera changes
 * for the component unless isAdminActive is true. requestAdmin's outcome comes back to the calling
 * activity under REQUEST_CODE_ADMIN.
 */
package com.renneza.cglibrary;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class DeviceAdminUtil {
    /** Main.onActivityResult waits for this request code. */
    public static final int REQUEST_CODE_ADMIN = 231422;

    public static DevicePolicyManager getPolicyManager(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public static ComponentName getAdminComponent(Context context) {
        // Makes a new ComponentName on each call. Instances for the same package and class compare
        // equal, so the policy manager sees the same admin.
        return new ComponentName(context, DeviceAdmin.class);
    }

    public static boolean isAdminActive(Context context) {
        return getPolicyManager(context).isAdminActive(getAdminComponent(context));
    }

    /**
     * Opens the system screen that asks the user to activate the app's device admin.
     */
    public static void requestAdmin(Activity activity) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, getAdminComponent(activity));
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, activity.getString(R.string.admin_explanation));
        // The user's choice is delivered to the calling activity's onActivityResult with
        // REQUEST_CODE_ADMIN.
        activity.startActivityForResult(intent, REQUEST_CODE_ADMIN);
    }
}
