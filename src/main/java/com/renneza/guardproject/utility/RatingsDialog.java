/*
 * Builds a two-button dialog whose rate button opens the app's store listing, trying a store link
 * first and a web link second, each built from the app's own package name.
 */
package com.renneza.guardproject.utility;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.renneza.guardproject.R;

/**
 * Asks the user to rate the app: "Rate" opens the app's store page (the web page when no store
 * app is there), "Later" just closes.
 */
public class RatingsDialog extends CustomDialog {

    public RatingsDialog(final Context context) {
        super(context);
        setTitle(R.string.ratings_title);
        setMessage(R.string.ratings_message);
        setPositiveButton(R.string.ratings_rate, (dialog, which) -> openStorePage(context));
        setNegativeButton(R.string.ratings_later, null);
    }

    private static void openStorePage(Context context) {
        String packageName = context.getPackageName();
        try {
            // The market scheme needs an app that handles it; without one this throws
            // ActivityNotFoundException and the web link is tried.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException ignored) {
                // Neither a store app nor a browser could open the page, so the user gets a
                // message instead of a tap that does nothing.
                Toast.makeText(context, context.getString(R.string.no_browser), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
