/*
 * Shows one installed app, named by the package string in the launching intent: its icon, label,
 * version, installer, install and update times, camera, microphone and internet grant state, and
 * counts of blocked and allowed access records. onCreate resolves the package once into the
 * packageInfo, applicationInfo and mPackageManager fields and fills the static parts of the screen
 * from them; every other method reads those fields. onResume then refreshes the access counts and
 * the uninstall button each time the screen returns, so changes made elsewhere show up. If the
 * package can't be resolved, the activity logs the error, shows a toast and finishes.
 */
package com.renneza.guardproject.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import com.renneza.deepdetective.Utility;
import com.renneza.deepdetective.spyware.Spyware;
import com.renneza.guardproject.BaseActivity;
import com.renneza.guardproject.R;
import com.renneza.guardproject.utility.CustomDialog;
import com.renneza.guardproject.utility.Logfile;
import com.renneza.guardproject.utility.view.MainButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class ActivityAppDisplay extends BaseActivity {
    /**
     * Intent extra keys: EXTRA_PACKAGE is read in onCreate, and all three are written when opening
     * ActivityPermissionAll, so that screen must use the same keys.
     */
    public static final String EXTRA_APP_NAME = "app_name";
    public static final String EXTRA_PACKAGE = "package";
    public static final String EXTRA_PERMISSIONS = "permissions";
    /**
     * Set together in loadApplicationInfo and read by every later method, so they must be loaded
     * before any of them runs.
     */
    private PackageInfo packageInfo;
    private ApplicationInfo applicationInfo;
    private PackageManager mPackageManager;

    private MainButton uninstall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appdisplay);

        // Has to run before the uninstall button setup and before onResume, because both depend on
        // applicationInfo being set.
        loadApplicationInfo(getIntent().getStringExtra(EXTRA_PACKAGE));

        uninstall = findViewById(R.id.uninstall);
        uninstall.setMode(MainButton.ButtonMode.Red, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Done on every resume, not just once, so the counts and the uninstall state reflect data
        // that changed while another screen was open.
        setBlockedCount();
        enableUninstall();
    }

    /**
     * System apps get an unclickable button with an explanatory label and no listener. For other
     * apps, install status is checked again on each resume, so coming back after a successful
     * uninstall switches the label to the removed text.
     */
    private void enableUninstall() {
        if (Utility.PackageUtils.isSystemApp(getPackageManager(), applicationInfo)) {
            uninstall.setClickable(false);
            uninstall.setText(getString(R.string.appDisplay_cantUninstall));
        } else {
            boolean installed = com.renneza.guardproject.utility.Utility.isPackageInstalled(applicationInfo.packageName, getPackageManager());
            uninstall.setClickable(installed);
            uninstall.setText(getString(installed ? R.string.uninstall : R.string.appDisplay_appRemoved));
            uninstall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the installed value captured when the listener was built; the next
                    // onResume rebuilds the listener with a fresh value.
                    if (installed) {
                        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                        // The package: URI tells the system uninstall screen which app to remove.
                        intent.setData(Uri.parse("package:" + applicationInfo.packageName));
                        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                        ActivityAppDisplay.this.startActivity(intent);
                    }
                }
            });
        }
    }

    /*################
     ### Load App ###
     ################*/

    private void loadApplicationInfo(String packageName) {
        try {
            mPackageManager = getPackageManager();
            // GET_PERMISSIONS is needed so packageInfo.requestedPermissions is filled for
            // setPermission.
            packageInfo = mPackageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            applicationInfo = mPackageManager.getApplicationInfo(packageName, 0);
            // Turns a null lookup into an exception so it takes the same error path as a missing
            // package.
            if (packageInfo == null || applicationInfo == null)
                throw new NullPointerException("package " + packageName + " not found.");

            setInformation();
        } catch (Exception e) {
            // The error text is formatted with the package name, then logged and shown. finish()
            // closes the screen because nothing can be displayed without the package data.
            String exception = String.format(getString(R.string.appDisplay_error), packageName);
            Logfile.write(this, exception);
            Toast.makeText(this, exception, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void setInformation() {
        com.renneza.guardproject.utility.Utility.ToolbarUtility.setup(this, applicationInfo.loadLabel(mPackageManager).toString());
        com.renneza.guardproject.utility.Utility.ScrollHelper.setup(this, false);

        setGeneralInfo();
        setPermission();
    }

    private void setGeneralInfo() {
        ImageView appIcon = findViewById(R.id.appIcon);
        TextView appName = findViewById(R.id.appName);
        TextView appPackage = findViewById(R.id.appPackage);
        TextView appVersion = findViewById(R.id.appVersion);
        TextView appInstaller = findViewById(R.id.appInstaller);
        TextView appInstallDate = findViewById(R.id.appInstallDate);
        TextView appLastUpdate = findViewById(R.id.appLastUpdate);

        appIcon.setImageDrawable(mPackageManager.getApplicationIcon(applicationInfo));
        appName.setText(applicationInfo.loadLabel(mPackageManager));
        // Shows the version name followed by the version code, for example "2.1 (42)".
        appVersion.setText(packageInfo.versionName + " (" + packageInfo.versionCode + ")");
        appPackage.setText(applicationInfo.packageName);
        appInstaller.setText(getInstallerPackage());
        appInstallDate.setText(com.renneza.guardproject.utility.Utility.DateUtility.dateToString(this, packageInfo.firstInstallTime));
        appLastUpdate.setText(com.renneza.guardproject.utility.Utility.DateUtility.dateToString(this, packageInfo.lastUpdateTime));
    }

    private void setPermission() {
        AppCompatImageView cam = findViewById(R.id.cam);
        AppCompatImageView mic = findViewById(R.id.mic);
        AppCompatImageView internet = findViewById(R.id.internet);
        RelativeLayout allPermission = findViewById(R.id.all_permission);
        RelativeLayout changePermission = findViewById(R.id.change_permission);

        com.renneza.guardproject.utility.Utility.AppPermission appPermission = new com.renneza.guardproject.utility.Utility.AppPermission(this, applicationInfo.packageName);
        // Each icon picks its active or inactive drawable from whether AppPermission reports that
        // permission as granted for the package.
        cam.setImageResource(appPermission.granted(Manifest.permission.CAMERA) ? R.drawable.vector_camera_active : R.drawable.vector_camera_inactive);
        mic.setImageResource(appPermission.granted(Manifest.permission.RECORD_AUDIO) ? R.drawable.vector_mic_active : R.drawable.vector_mic_inactive);
        internet.setImageResource(appPermission.granted(Manifest.permission.INTERNET) ? R.drawable.vector_internet_active : R.drawable.vector_internet_inactive);


        String[] requestedPermissions = packageInfo.requestedPermissions;
        // requestedPermissions is null when the app requests no permissions. Hiding both rows in
        // that case means the list click below can't reach Arrays.asList with a null array.
        boolean hasPermissions = requestedPermissions != null && requestedPermissions.length > 0;
        allPermission.setVisibility(hasPermissions ? View.VISIBLE : View.GONE);
        changePermission.setVisibility(hasPermissions ? View.VISIBLE : View.GONE);

        allPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityAppDisplay.this, ActivityPermissionAll.class);
                intent.putExtra(EXTRA_APP_NAME, applicationInfo.loadLabel(mPackageManager));
                intent.putExtra(EXTRA_PACKAGE, applicationInfo.packageName);
                // The requested permissions are copied into an ArrayList because
                // putStringArrayListExtra takes only that type.
                intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(Arrays.asList(requestedPermissions)));
                startActivity(intent);
            }
        });

        changePermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // Opens the system app-details page for the package. If no activity can handle
                    // it, the catch shows a toast instead of crashing.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri uri = Uri.fromParts("package", applicationInfo.packageName, null);
                    intent.setData(uri);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getContext(), getString(R.string.error_permission_screen), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setBlockedCount() {
        TextView accessToday = findViewById(R.id.accessToday);
        TextView accessTotal = findViewById(R.id.accessTotal);
        TextView accessAllowed = findViewById(R.id.accessAllowed);
        LinearLayout accessTodayArea = findViewById(R.id.accessTodayArea);
        LinearLayout accessTotalArea = findViewById(R.id.accessTotalArea);
        LinearLayout accessAllowedArea = findViewById(R.id.accessAllowedArea);

        // The inherited tinyDB store keeps blocked access timestamps under the bare package name
        // and allowed ones under the package name plus "_canAccess". Entries are yyyyMMddHHmmss
        // strings.
        final ArrayList<String> dates_blocked = tinyDB.getListString(applicationInfo.packageName);
        final ArrayList<String> dates_allowed = tinyDB.getListString(applicationInfo.packageName + "_canAccess");
        // Copied into its own list so the dialog shows a fixed snapshot of today's entries.
        final ArrayList<String> today_blocked = new ArrayList<>(getOnlyToday(dates_blocked));
        accessToday.setText(String.valueOf(today_blocked.size()));
        accessTotal.setText(String.valueOf(dates_blocked.size()));
        accessAllowed.setText(String.valueOf(dates_allowed.size()));

        // The flags are captured as finals for the listeners, so an empty category does nothing
        // when tapped and its area gets no ripple background.
        final boolean hasBlockedToday = !today_blocked.isEmpty();
        final boolean hasBlockedTotally = !dates_blocked.isEmpty();
        final boolean hasAccessedTotally = !dates_allowed.isEmpty();

        accessTodayArea.setBackgroundResource(getBackground(hasBlockedToday));
        accessTotalArea.setBackgroundResource(getBackground(hasBlockedTotally));
        accessAllowedArea.setBackgroundResource(getBackground(hasAccessedTotally));

        accessTodayArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasBlockedToday) {
                    new CustomDialog(getContext())
                            .setTitle(R.string.sidebar_graph_text_blocked_today)
                            .addAdapter(new ContentAdapter(getContext(), today_blocked), null)
                            .removeDivider()
                            .setPositiveButton(R.string.close, null)
                            .show();
                }
            }
        });

        accessTotalArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasBlockedTotally) {
                    new CustomDialog(getContext())
                            .setTitle(R.string.sidebar_graph_text_blocked_total)
                            .addAdapter(new ContentAdapter(getContext(), dates_blocked), null)
                            .removeDivider()
                            .setPositiveButton(R.string.close, null)
                            .show();
                }
            }
        });

        accessAllowedArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasAccessedTotally) {
                    new CustomDialog(getContext())
                            .setTitle(R.string.appDisplay_accessedTotally_dialog_title)
                            .addAdapter(new ContentAdapter(getContext(), dates_allowed), null)
                            .removeDivider()
                            .setPositiveButton(R.string.close, null)
                            .show();
                }
            }
        });
    }

    /*###################
     ### Class Utils ###
     ###################*/

    private int getBackground(boolean enabled) {
        // Resolves the theme's selectableItemBackground ripple. Returning 0 makes
        // setBackgroundResource clear the background, so areas with no data show no touch
        // feedback.
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        return enabled ? outValue.resourceId : 0;
    }

    // Collects the leading entries dated today; stops at the first older one
    private ArrayList<String> getOnlyToday(ArrayList<String> dates) {
        ArrayList<String> today_list = new ArrayList<>();
        SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

        // Entries that fail to parse are skipped rather than ending the scan, so a bad entry
        // doesn't hide later entries from today. The early break assumes the list is ordered
        // newest first.
        for (String s : dates) {
            try {
                Date date = inputDateFormat.parse(s);
                if (DateUtils.isToday(date.getTime()))
                    today_list.add(s);
                else break;
            } catch (ParseException ignored) {
            }
        }

        return today_list;
    }

    private String getInstallerPackage() {
        try {
            // The installer's package name is turned into its display label. If the name can't be
            // resolved, NameNotFoundException yields the localized unknown text.
            String installerPackage = mPackageManager.getInstallerPackageName(applicationInfo.packageName);
            ApplicationInfo appInstaller = mPackageManager.getApplicationInfo(installerPackage, 0);
            return appInstaller.loadLabel(mPackageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return getString(R.string.unknown);
        }
    }

    private String getMalwareName(Spyware spyware) {
        try {
            String malwareName = spyware.getMalwareName();
            if (!malwareName.isEmpty())
                return malwareName;
        } catch (Exception ignored) {
        }
        return "Malware";
    }

    /*#################
     ### Class Base ##
     #################*/

    private Context getContext() {
        return this;
    }

    /**
     * Backs the access-history dialogs, showing one formatted timestamp per row.
     */
    private class ContentAdapter extends BaseAdapter implements ListAdapter {
        private Context context;
        private ArrayList<String> mItem;

        ContentAdapter(Context context, ArrayList<String> list) {
            this.context = context;
            this.mItem = list;
        }

        @Override
        public int getCount() {
            // Caps the rows at 200: a list of 350 timestamps shows only its first 200 entries.
            // getItem still indexes the full list.
            return mItem.size() <= 200 ? mItem.size() : 200;
        }

        @Override
        public String getItem(int pos) {
            return mItem.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // Every row returns id 0, so ids can't tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when there is no recycled view to reuse. The recycled row's
            // views are then updated in place.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.adapter_console_events, null);
            }

            TextView mTime = convertView.findViewById(R.id.mTime);
            TextView mEvent = convertView.findViewById(R.id.mEvent);

            // The row layout's separate time field is hidden, and the formatted timestamp goes in
            // the event text instead.
            mTime.setVisibility(View.GONE);
            mEvent.setText(transformDate(getItem(position)));

            return convertView;
        }

        /**
         * Parses a stored yyyyMMddHHmmss string and reformats it with DateUtility for display. If
         * parsing fails, the raw string is returned unchanged, so malformed entries still appear.
         */
        private String transformDate(String date) {
            SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

            try {
                Date inputDate = inputDateFormat.parse(date);
                date = com.renneza.guardproject.utility.Utility.DateUtility.dateToString(getContext(), inputDate.getTime());
            } catch (ParseException ignored) {
            }

            return date;
        }
    }
}
