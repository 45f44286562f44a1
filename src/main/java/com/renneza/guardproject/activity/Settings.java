package com.renneza.guardproject.activity;

import android.content.Context;

import com.renneza.guardproject.TinyDB;
import com.renneza.guardproject.utility.LicenseActivation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The settings screen of the newer code is the older settings screen; this class adds the
 * static helpers the newer code reads its settings through.
 */
public class Settings extends com.renneza.cglibrary.Settings {

    /**
     * A licence counts while one is stored (LicenseActivation saves its key and expire date) and
     * its expire date (yyyyMMdd, or "0" for never) has not passed.
     */
    public static boolean isLicenseActive(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        String key = tinyDB.getString(LicenseActivation.SAVE_KEY_LICENCE_KEY, "");
        String expireDate = tinyDB.getString(LicenseActivation.SAVE_KEY_EXPIRE_DATE, "");
        if (key.isEmpty() || expireDate.isEmpty()) return false;
        if (expireDate.equals("0")) return true;
        try {
            Date expire = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).parse(expireDate);
            return !new Date().after(expire);
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * The key the purchased version (CheckActivity.Version) is stored under.
     */
    public static String getCurrentAppVersion(Context context) {
        return context.getPackageName() + "_version";
    }

    /**
     * The key the app's shown name (free or pro) is stored under.
     */
    public static String getCurrentAppName(Context context) {
        return context.getPackageName() + "_name";
    }

    /**
     * 0 is the light theme, 1 the dark one.
     */
    public static int getCurrentTheme(Context context) {
        return new TinyDB(context).getInt("theme", 0);
    }

    public static boolean isDeepDetectiveLiveEnabled(Context context) {
        return new TinyDB(context).getBoolean("enable_deepdetective_live", false);
    }

    public static boolean isDeepDetectiveStdEnabled(Context context) {
        return new TinyDB(context).getBoolean("enable_deepdetective", true);
    }

    /**
     * Whether the whitelist also lists system apps; off unless set.
     */
    public static boolean isWhitelistWithSystemApp(Context context) {
        return new TinyDB(context).getBoolean("whitelist_system_apps", false);
    }
}
