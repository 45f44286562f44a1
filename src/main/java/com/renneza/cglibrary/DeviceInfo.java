package com.renneza.cglibrary;

import android.content.Context;

import com.renneza.guardproject.utility.Utility;

public class DeviceInfo {

    /**
     * The device details for a support mail, as the newer generation collects them.
     */
    public static String collect(Context context) {
        return Utility.DeviceInfo.getSystemInfo(context, context.getString(R.string.app_name));
    }
}
