package com.renneza.cglibrary;

import android.view.animation.Animation;

import com.renneza.guardproject.utility.Utility;

public class Animations {

    /**
     * The turn of the lock button when a whitelist entry is toggled, the same as the newer
     * whitelist's.
     */
    public static Animation getAnimation() {
        return Utility.AnimUtility.lockRotation();
    }
}
