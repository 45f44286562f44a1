package com.renneza.deepdetective.scan;

import android.content.Context;
import android.content.pm.PackageManager;

import com.renneza.deepdetective.DeepDetective;
import com.renneza.deepdetective.Listener;
import com.renneza.deepdetective.Utility;
import com.renneza.deepdetective.spyware.Spyware;

import java.io.File;

/**
 * Checks installed apps against the stored spyware signatures.
 */
public class Scan {

    /**
     * An entry matches when its package name is the app's and, where the entry has a SHA-256, the
     * app's APK has that SHA-256. The first match is reported through detectedNewSpyware; no
     * match reports nothing.
     */
    public static void app(Context context, String packageName, Listener.PackageChanged listener) {
        String apkHash = null;
        for (Spyware spyware : DeepDetective.initialize(context).database().getEntries(packageName)) {
            if (!spyware.getSha256().isEmpty()) {
                if (apkHash == null) {
                    apkHash = apkHash(context, packageName);
                }
                if (!spyware.getSha256().equals(apkHash)) {
                    continue;
                }
            }
            if (listener != null) {
                listener.detectedNewSpyware(spyware);
            }
            return;
        }
    }

    /**
     * SHA-256 of the installed APK, "" when it can't be read.
     */
    private static String apkHash(Context context, String packageName) {
        try {
            String apk = context.getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
            return apk == null ? "" : Utility.calculateSHA("SHA-256", new File(apk));
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
