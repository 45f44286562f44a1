package com.renneza.deepdetective.cloud;

import android.content.Context;

/**
 * The server addresses. None is written here: each is built from the server base address of the
 * setting SERVER_KEY in the SharedPreferences file PREFS_NAME (for example "http://127.0.0.1:8080"),
 * which load() reads; DeepDetective calls it at start. The tests and the start command write it
 * with com.renneza.stubserver.StubServer.pointAuthAt (stubs/server). Without the setting every
 * address is a bare path, so requests fail and nothing is contacted.
 */
public class Auth {

    public static final String PREFS_NAME = "deepdetective_server";
    public static final String SERVER_KEY = "server";

    private static String server = "";

    /**
     * Reads the base address from the setting; a trailing '/' is dropped.
     */
    public static void load(Context context) {
        String value = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(SERVER_KEY, "");
        server = value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    /**
     * Update info (latestVersionCode, url) of this app (CheckActivity.isCG).
     */
    public static String getUpdateUrl1() {
        return server + "/update/1";
    }

    /**
     * Update info of the other app of the pair (CheckActivity.isMG).
     */
    public static String getUpdateUrl2() {
        return server + "/update/2";
    }

    /**
     * Licence lookup: a format string whose one %s takes the licence key.
     */
    public static String getLicense1Url() {
        return server + "/licence/%s";
    }

    /**
     * Registers a customer (POST).
     */
    public static String getLicense2Url() {
        return server + "/licence/customer";
    }

    /**
     * Accepts a licence that has no customer yet (POST).
     */
    public static String getLicense3Url() {
        return server + "/licence/accept-unregistered";
    }

    /**
     * Accepts a licence of a registered customer (POST).
     */
    public static String getLicense4Url() {
        return server + "/licence/accept";
    }

    /**
     * The spyware signature list with its version, read by Cloud.
     */
    public static String getSignaturesUrl() {
        return server + "/signatures";
    }
}
