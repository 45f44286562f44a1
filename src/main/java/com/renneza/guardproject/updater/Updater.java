package com.renneza.guardproject.updater;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.renneza.deepdetective.cloud.Auth;
import com.renneza.guardproject.CheckActivity;
import com.renneza.guardproject.R;
import com.renneza.guardproject.TinyDB;
import com.renneza.guardproject.utility.CustomDialog;
import com.renneza.guardproject.utility.Utility;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class Updater {
    /**
     * These keys name values persisted through TinyDB; renaming one drops what earlier runs stored
     * under it.
     */
    private static final String TAG_UPDATER = "tag_updater";
    private static final String SAVE_KEY_LAST_CHECK = "update_last_check";
    private static final String SAVE_KEY_IGNORE = "ignore_version_codes";
    private static final String SAVE_KEY_UPDATE = "update_version_codes";
    private static final String SAVE_KEY_URL = "update_url";

    private TinyDB tinyDB;
    private ArrayList<String> ignoreVersionCodes;

    private RequestQueue requestQueue;
    private Context context;
    private boolean cancel = false;

    /**
     * Constructor
     *
     * @param context The current context
     */
    public Updater(Context context) {
        tinyDB = new TinyDB(context);
        this.context = context;
        this.requestQueue = Volley.newRequestQueue(context);
        // Loaded once per instance; getAlertDialog updates this list and its stored copy together.
        this.ignoreVersionCodes = tinyDB.getListString(SAVE_KEY_IGNORE);
    }

    /**
     * Returns the request queue, creating it if it does not exist yet.
     *
     * @param context The context.
     * @return The request queue.
     */
    private RequestQueue queue(Context context) {
        // Recreated on demand so cancel() and check() always have a queue to work with.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    /**
     * Cancels all pending update requests and prevents the update dialog from showing once a
     * running request finishes.
     */
    public void cancel() {
        // The flag is never cleared here, so later network responses on this instance still save
        // results but show no dialog or toast.
        cancel = true;
        queue(context).cancelAll(TAG_UPDATER);
    }

    /**
     * Calls check to see what the latest update version code is.
     */
    public void check() {
        check(false, null);
    }

    /**
     * Checks to verify the version that the user is on is the latest available. After verifying the
     * update, it will notify the user if there's an update available. It will also cancel if a
     * cancel is initiated and if an extra click action listener is set, it will trigger at the
     * bottom of each operation.
     *
     * @param manually Manually run the updater.
     * @param listener A onClick event listener.
     */
    public void check(boolean manually, View.OnClickListener listener) {
        // With nothing stored, the default is the installed code, so the comparison below fails
        // and a network check follows.
        int versionCode = Integer.parseInt(tinyDB.getString(SAVE_KEY_UPDATE, String.valueOf(Utility.PackageUtils.getVersionCode(context))));
        String url = tinyDB.getString(SAVE_KEY_URL, "");
        // A cached update is reused only while it is newer than the installed version and has a
        // URL; after updating, the else branch runs.
        if (versionCode > Utility.PackageUtils.getVersionCode(context) && !url.isEmpty()) {
            // Manual checks always show the dialog, even for an ignored version, and hide the
            // ignore checkbox; automatic checks skip ignored versions.
            if (manually || !ignoreVersionCodes.contains(String.valueOf(versionCode))) {
                getAlertDialog(versionCode, url, !manually);
            }
            if (listener != null) listener.onClick(null);
        } else {
            // The default of 0 makes the first check look long overdue, so it always goes to the
            // network.
            final long lastScan = System.currentTimeMillis() - tinyDB.getLong(SAVE_KEY_LAST_CHECK, 0);

            // Network checks are throttled to one per 3 minutes (180000 ms): a check 120000 ms
            // after the last returns here, one after 200000 ms sends a request. A negative value
            // means the stored time is in the future, and it is not throttled.
            if (lastScan >= 0 && lastScan < TimeUnit.MINUTES.toMillis(3)) {
                if (manually) {
                    Toast.makeText(context, context.getString(R.string.up_to_date), Toast.LENGTH_SHORT).show();
                }
                if (listener != null) listener.onClick(null);
                return;
            }

            // Taken when the request is sent, so the throttle window counts from sending, not from
            // the response.
            final long finalScanTiming = System.currentTimeMillis();
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                    CheckActivity.isCG(context) ? Auth.getUpdateUrl1() : Auth.getUpdateUrl2(), new JSONObject(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject response) {
                    try {
                        // Saved before parsing, so a malformed reply still counts as a check;
                        // network errors leave it unchanged, so the next call retries.
                        tinyDB.putLong(SAVE_KEY_LAST_CHECK, finalScanTiming);
                        int versionCodeListed = response.getInt("latestVersionCode");
                        if (versionCodeListed > Utility.PackageUtils.getVersionCode(context)) {
                            // Persisted so later calls take the cached branch without a request.
                            tinyDB.putString(SAVE_KEY_UPDATE, String.valueOf(versionCodeListed));
                            tinyDB.putString(SAVE_KEY_URL, response.getString("url"));
                            if (!cancel) {
                                if (manually || !ignoreVersionCodes.contains(String.valueOf(versionCodeListed))) {
                                    getAlertDialog(versionCodeListed, response.getString("url"), !manually);
                                }
                            }
                        } else {
                            if (!cancel && manually) {
                                Toast.makeText(context, context.getString(R.string.up_to_date), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The listener runs exactly once on every path, including JSON errors, and
                    // always receives a null view.
                    if (listener != null) listener.onClick(null);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (listener != null) listener.onClick(null);
                }
            });

            jsonObjectRequest.setTag(TAG_UPDATER);
            // Only one check is in flight; a cancelled Volley request delivers no callback, so an
            // earlier caller's listener does not fire.
            queue(context).cancelAll(TAG_UPDATER);
            queue(context).add(jsonObjectRequest);
        }
    }

    /**
     * Will display a new dialog that lets the user choose what to do with the update. The
     * choices are a download button, an ignore checkbox and a cancel button.
     * The download button opens the download URL in a browser. The ignore checkbox
     * will ignore this update up until there's another one. The cancel button lets the user dismiss
     * the dialog until needed.
     *
     * @param versionCode The version code of the installer. Updates version codes.
     * @param url         The URL to download the installer from.
     * @param showIgnore  Show the ignore checkbox.
     */
    public void getAlertDialog(int versionCode, String url, boolean showIgnore) {
        View mViews = LayoutInflater.from(context).inflate(R.layout.fragment_ignore, null);
        AppCompatCheckBox checkBox = mViews.findViewById(R.id.ignore);
        CustomDialog dialog = (CustomDialog) new CustomDialog(context)
                .setTitle(context.getString(R.string.new_update))
                .setMessage(String.format(context.getString(R.string.updater_message), String.valueOf(versionCode)))
                .setPositiveButton(context.getString(R.string.updater_download), (dialogInterface, i) -> {
                    try {
                        //Open url in browser
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // A URL no app can open throws here and falls through to the toast below.
                        context.startActivity(browserIntent);
                    } catch (Exception exception) {
                        Toast.makeText(context, String.format(context.getString(R.string.error_updater), url), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(context.getString(android.R.string.cancel), (dialogInterface, i) -> {
                    if (showIgnore && checkBox.isChecked()) {
                        // Index 0 keeps the newest ignored code first. The checkbox counts only
                        // when it was shown.
                        ignoreVersionCodes.add(0, String.valueOf(versionCode));
                        tinyDB.putListString(SAVE_KEY_IGNORE, ignoreVersionCodes);
                    }
                })
                .setOnDismissListener(dialogInterface -> {
                    if (showIgnore && checkBox.isChecked()) {
                        ignoreVersionCodes.add(0, String.valueOf(versionCode));
                        tinyDB.putListString(SAVE_KEY_IGNORE, ignoreVersionCodes);
                    }
                });
        // The checkbox layout is attached only for automatic checks.
        if (showIgnore) {
            dialog.addView(mViews);
        }
        dialog.show();
    }
}
