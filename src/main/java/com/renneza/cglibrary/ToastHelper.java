package com.renneza.cglibrary;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Short messages for the user, and the log export of the main screen.
 */
public class ToastHelper {

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The same toast as show, under the name the main screen calls.
     */
    public static void showToast(Context context, String text) {
        show(context, text);
    }

    /**
     * Request code of the storage permission asked for by exportLog. The activity's
     * onRequestPermissionsResult starts the export when it is granted.
     */
    private static final int EXPORT_REQUEST_CODE = 93728;

    /**
     * Starts the export of the log shown in logView. Below Android 6 the permission is granted at
     * install, and from Android 10 on the app's own folder needs none: there the granted result is
     * handed to onRequestPermissionsResult at once, as the system would.
     */
    public static void exportLog(Activity activity, TextView logView) {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            activity.requestPermissions(permissions, EXPORT_REQUEST_CODE);
        } else {
            activity.onRequestPermissionsResult(EXPORT_REQUEST_CODE, permissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
    }

    /**
     * Writes today's log, newest entry first as the main screen shows it, to a text file in the
     * app's external files folder (the internal one when there is no external storage). Runs off
     * the UI thread.
     */
    public static ExtractResult extractLog(Context context) {
        File folder = context.getExternalFilesDir(null);
        if (folder == null)
            folder = context.getFilesDir();
        File file = new File(folder, "log_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".txt");

        ArrayList<String> entries = new PrefStore(context).getStringList("Logfile_today");
        StringBuilder text = new StringBuilder();
        for (int i = entries.size() - 1; i >= 0; i--) {
            text.append(entries.get(i)).append("\n");
        }
        try {
            folder.mkdirs();
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                writer.write(text.toString());
            } finally {
                writer.close();
            }
            return new ExtractResult(true, file);
        } catch (IOException e) {
            return new ExtractResult(false, file);
        }
    }

    /**
     * Whether extractLog wrote the file, and the file it wrote to.
     */
    public static class ExtractResult {
        private final boolean success;
        private final File file;

        ExtractResult(boolean success, File file) {
            this.success = success;
            this.file = file;
        }

        public boolean isSuccess() {
            return success;
        }

        public File getFile() {
            return file;
        }
    }
}
