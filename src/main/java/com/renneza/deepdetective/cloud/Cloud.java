package com.renneza.deepdetective.cloud;

import android.content.Context;
import android.database.SQLException;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.renneza.deepdetective.DeepDetective;
import com.renneza.deepdetective.Listener;
import com.renneza.deepdetective.database.Database;
import com.renneza.deepdetective.spyware.Spyware;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Downloads the spyware signature list from the server (Auth.getSignaturesUrl()) through the
 * DeepDetective request queue and stores it in the Database. The answer is a JSON object
 * {"version": "...", "entries": [{"malwareName", "packageName", "sha256" (optional)}]}.
 */
public class Cloud {

    public static void loadEntries(Context context, boolean force, Listener.CloudResponse listener) {
        loadEntries(context, force, true, false, listener);
    }

    /**
     * The time of the check is stored on every answer, success or error. onSuccess gets the served
     * version and whether it differs from the stored one; onError leaves the stored list and
     * version as they were. The listener may be null.
     *
     * @param force    store the served list even when its version equals the stored one (the
     *                 "update signatures" button); otherwise an unchanged version keeps the stored
     *                 entries
     * @param store    store the served list and version; false only compares the versions
     * @param useCache let Volley answer from its HTTP cache
     */
    public static void loadEntries(Context context, final boolean force, final boolean store, boolean useCache, final Listener.CloudResponse listener) {
        final DeepDetective deepDetective = DeepDetective.initialize(context);
        final Database database = deepDetective.database();
        final Context appContext = context.getApplicationContext();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, Auth.getSignaturesUrl(), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String version;
                boolean foundUpdates;
                try {
                    database.setLastCheck(System.currentTimeMillis());
                    version = response.getString("version");
                    List<Spyware> entries = parse(response.getJSONArray("entries"));
                    foundUpdates = !version.equals(Database.getVersion(appContext));
                    if (store && (foundUpdates || force)) {
                        database.replaceEntries(version, entries);
                    }
                } catch (JSONException | SQLException e) {
                    if (listener != null) listener.onError();
                    return;
                }
                if (listener != null) listener.onSuccess(version, foundUpdates);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                database.setLastCheck(System.currentTimeMillis());
                if (listener != null) listener.onError();
            }
        });
        request.setShouldCache(useCache);
        deepDetective.queue().add(request);
    }

    private static List<Spyware> parse(JSONArray array) throws JSONException {
        List<Spyware> entries = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            entries.add(new Spyware(entry.getString("malwareName"), entry.getString("packageName"),
                    entry.optString("sha256", "").toLowerCase(Locale.ROOT)));
        }
        return entries;
    }
}
