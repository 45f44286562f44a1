/*
 * Static facade over DeviceAdminUtil: each method passes the Context straight through and returns
 * the library's answer. Those answers are whether the admin is active, the DevicePolicyManager and
 * the admin ComponentName.
 */
package com.renneza.guardproject.utility.admin;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.renneza.cglibrary.DeviceAdminUtil;

/**
 * The newer name of the app's one device admin (cglibrary DeviceAdmin).
 */
public class Admin {

    public static boolean isActive(Context context) {
        return DeviceAdminUtil.isAdminActive(context);
    }

    public static DevicePolicyManager getPolicyManager(Context context) {
        return DeviceAdminUtil.getPolicyManager(context);
    }

    public static ComponentName getAdmin(Context context) {
        return DeviceAdminUtil.getAdminComponent(context);
    }
}
