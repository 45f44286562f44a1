package com.renneza.guardproject.protection;

import android.content.Context;

import com.renneza.cglibrary.CameraBlocker;

/**
 * The newer name of the camera block; the same stored wish ("camDisabled") as CameraBlocker.
 */
public class Protection {

    public static boolean isEnabled(Context context) {
        return CameraBlocker.isBlocked(context);
    }
}
