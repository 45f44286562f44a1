/*
 * Settings screen that shows most options as ImageViews drawn as on or off switches, reading their
 * state from prefs and writing it back on click. onCreate inflates the layout, findViews binds the
 * views and wires the listeners, and onResume calls refreshSwitches so changes made in other
 * screens (passcode, device admin, language) show on return. The startup, auto-protection and
 * sound toggles act only for pro or full-access users and otherwise open the pro dialog. Static
 * helpers for support mail, sharing, store pages and uninstalling take a Context and can be called
 * from other screens.
 */
package com.renneza.cglibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

public class Settings extends BaseActivity {

    /**
     * Auto-protection delays in milliseconds, listed in the same order as the picker dialog's rows
     * so a tapped position maps straight to an entry; TimeUnit turns them into the labels 5, 10,
     * 30 and 60 min.
     */
    public static final int[] autoProtectTimes = {300000, 600000, 1800000, 3600000};

    /**
     * Each switch is a plain ImageView whose drawable is swapped between ic_switch_on and
     * ic_switch_off; its state lives in prefs or in the device admin check, not in the view.
     */
    private ImageView switchStartup;
    private ImageView switchAutoProtection;
    private ImageView switchDeviceAdmin;
    private ImageView switchPasscode;
    private ImageView switchNotifications;
    private ImageView switchSound;
    private ImageView currentFlag;
    private TextView autoProtectionText;
    private RelativeLayout changeLanguageRow;
    private RelativeLayout ignoredAppsRow;

    /**
     * Must run after setContentView, since it looks views up in the inflated layout; it ends by
     * wiring the listeners, so they are set once per creation.
     */
    private void findViews() {
        switchStartup = (ImageView) findViewById(AppResources.ResIds.switch_startup);
        switchAutoProtection = (ImageView) findViewById(AppResources.ResIds.switch_auto_protection);
        switchPasscode = (ImageView) findViewById(AppResources.ResIds.switch_setpasscode);
        switchNotifications = (ImageView) findViewById(AppResources.ResIds.switch_notifications);
        switchSound = (ImageView) findViewById(AppResources.ResIds.switch_sound);
        switchDeviceAdmin = (ImageView) findViewById(AppResources.ResIds.switch_device_admin);
        currentFlag = (ImageView) findViewById(AppResources.ResIds.current_flag);
        autoProtectionText = (TextView) findViewById(AppResources.ResIds.tv_autoprotection);
        changeLanguageRow = (RelativeLayout) findViewById(AppResources.ResIds.change_language);
        ignoredAppsRow = (RelativeLayout) findViewById(AppResources.ResIds.ignored_apps);

        setClickListeners();
    }

    public static void sendSupportEmail(Context context) {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        String SUPPORT_EMAIL = "support@vendor.example";
        intent.setData(Uri.parse("mailto:" + SUPPORT_EMAIL));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(AppResources.ResStrings.subject_hint));
        // Blank lines come before a separator and the device info, so the user types the message
        // above the report.
        String text = "\n\n\n=====\n" + DeviceInfo.collect(context);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            context.startActivity(Intent.createChooser(intent, context.getResources().getString(AppResources.ResStrings.contact_support) + "..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads every preference again and redraws all switches; it is called from onResume and after
     * each toggle so the views follow prefs.
     */
    private void refreshSwitches() {
        // The startup, auto-protection and sound defaults are on only when the package is
        // proPackageName, so any other package shows them off until the user sets them.
        switchStartup.setImageResource(prefs.getBoolean("autorun_boot", this.getPackageName().equals(proPackageName)) ? AppResources.ResDrawables.ic_switch_on : AppResources.ResDrawables.ic_switch_off);

        switchAutoProtection.setImageResource(prefs.getBoolean("savekey_autotoggle", this.getPackageName().equals(proPackageName)) ? AppResources.ResDrawables.ic_switch_on : AppResources.ResDrawables.ic_switch_off);

        // The passcode switch has no boolean of its own; it is on whenever a non-empty value is
        // stored under "Build".
        switchPasscode.setImageResource(!prefs.getString("Build", "").equals("") ? AppResources.ResDrawables.ic_switch_on : AppResources.ResDrawables.ic_switch_off);

        switchNotifications.setImageResource(prefs.getBoolean("enable_notification", true) ? AppResources.ResDrawables.ic_switch_on : AppResources.ResDrawables.ic_switch_off);

        switchSound.setImageResource(prefs.getBoolean("enable_sound", this.getPackageName().equals(proPackageName)) ? AppResources.ResDrawables.ic_switch_on : AppResources.ResDrawables.ic_switch_off);

        currentFlag.setImageResource(LanguageUtil.getFlag(prefs.getString("language", "en")));

        switchDeviceAdmin.setImageResource(DeviceAdminUtil.isAdminActive(this) ? AppResources.ResDrawables.ic_switch_on : AppResources.ResDrawables.ic_switch_off);

        // Shows the delay in minutes while auto-protection is on, else the never string; e.g. a
        // stored 1800000 gives "30 min", and a missing time falls back to autoProtectTimes[0],
        // which gives 5 min.
        autoProtectionText.setText(getResources().getString(AppResources.ResStrings.settings_desc_autoprotection_currently) + ": " + (prefs.getBoolean("savekey_autotoggle", this.getPackageName().equals(proPackageName)) ? (TimeUnit.MILLISECONDS.toMinutes(prefs.getInt("savekey_autotoggletime", autoProtectTimes[0])) + " min") : getResources().getString(AppResources.ResStrings.never)));
    }

    public static void shareApp(Context context) {
        String url = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        String message = context.getResources().getString(AppResources.ResStrings.share) + "\n\n" + url;

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        sendIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(sendIntent, context.getResources().getString(AppResources.ResStrings.share_via) + "..."));
    }

    private void setClickListeners() {
        switchStartup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without pro or full access, the pro dialog is shown and prefs stay unchanged.
                if ((BaseActivity.isPro(Settings.this)) || (BaseActivity.hasFullAccess(Settings.this))) {
                    prefs.putBoolean("autorun_boot", !prefs.getBoolean("autorun_boot", Settings.this.getPackageName().equals(proPackageName)));
                    refreshSwitches();
                } else {
                    BaseActivity.showProDialog(Settings.this, AppResources.ResImages.ic_pro_pc);
                }
            }
        });

        switchAutoProtection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((BaseActivity.isPro(Settings.this)) || (BaseActivity.hasFullAccess(Settings.this))) {
                    // Turning off happens at once, while turning on goes through the time picker
                    // so that enabling always stores a delay with it.
                    if (prefs.getBoolean("savekey_autotoggle", Settings.this.getPackageName().equals(proPackageName)))
                        prefs.putBoolean("savekey_autotoggle", false);
                    else {
                        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(Settings.this, android.R.layout.simple_list_item_1);
                        for (int time : autoProtectTimes)
                            arrayAdapter.add(TimeUnit.MILLISECONDS.toMinutes(time) + " min");

                        AlertDialog.Builder builderSingle2 = new AlertDialog.Builder(Settings.this);
                        builderSingle2.setTitle(getResources().getString(AppResources.ResStrings.select_time) + "...");
                        // Cancelling closes the dialog without writing anything, leaving
                        // auto-protection off.
                        builderSingle2.setNegativeButton(android.R.string.no, null);
                        builderSingle2.setAdapter(arrayAdapter,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        prefs.putBoolean("savekey_autotoggle", true);
                                        // which is the tapped row, in autoProtectTimes order; e.g.
                                        // the third row stores 1800000.
                                        prefs.putInt("savekey_autotoggletime", autoProtectTimes[which]);
                                        refreshSwitches();
                                    }
                                });
                        builderSingle2.show();
                    }
                    // Runs as soon as show() returns, before any choice, so it covers the turn-off
                    // path; the dialog's own refresh covers the turn-on path.
                    refreshSwitches();
                } else {
                    BaseActivity.showProDialog(Settings.this, AppResources.ResImages.ic_pro_pc);
                }
            }
        });

        switchDeviceAdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DeviceAdminUtil.isAdminActive(Settings.this)) {
                    // The switch is set off by hand rather than through refreshSwitches, because
                    // the policy manager completes admin removal asynchronously and the check
                    // could still report it active.
                    DeviceAdminUtil.getPolicyManager(Settings.this).removeActiveAdmin(DeviceAdminUtil.getAdminComponent(Settings.this));
                    switchDeviceAdmin.setImageResource(AppResources.ResDrawables.ic_switch_off);
                    Whitelist.showSnackbar(Settings.this, getResources().getString(AppResources.ResStrings.admin_removed), false);
                } else DeviceAdminUtil.requestAdmin(Settings.this);
            }
        });

        switchPasscode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mode codes passed to Authentication: 1 sets a first passcode when none is stored
                // under "Build", and 3 edits the existing one.
                int SET_PASSCODE = 1, EDIT_PASSCODE = 3;
                int passcode_autoprotect = prefs.getString("Build", "").equals("") ? SET_PASSCODE : EDIT_PASSCODE;
                Intent intent = new Intent(getApplicationContext(), Authentication.class);
                intent.putExtra("passcode_status", passcode_autoprotect);
                startActivity(intent);
            }
        });

        switchNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Notifications are not gated and default to on, unlike the pro-only toggles.
                prefs.putBoolean("enable_notification", !prefs.getBoolean("enable_notification", true));
                refreshSwitches();
            }
        });

        switchSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((BaseActivity.isPro(Settings.this)) || (BaseActivity.hasFullAccess(Settings.this))) {
                    prefs.putBoolean("enable_sound", !prefs.getBoolean("enable_sound", Settings.this.getPackageName().equals(proPackageName)));
                    refreshSwitches();
                } else {
                    BaseActivity.showProDialog(Settings.this, AppResources.ResImages.ic_pro_pc);
                }
            }
        });

        changeLanguageRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LanguageUtil.showLanguageDialog(Settings.this);
            }
        });

        ignoredAppsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Settings.this.startActivity(new Intent(Settings.this, Ignored.class));
            }
        });
    }

    public static void openPlayStore(Context context) {
        String packageName = context.getPackageName();
        try {
            // Tries the store app's market scheme first; when no app handles it, falls back to the
            // web page for the same package.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void openDeveloperPage(Context context) {
        try {
            // Same fallback as openPlayStore, using the developer id instead of a package name.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=" + BaseActivity.developerId)));
        } catch (android.content.ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/dev?id=" + BaseActivity.developerId)));
        }
    }

    // Releases the device admin and stops the services before opening the system uninstall screen
    public static void uninstallApp(Context context) {
        // The work runs through an AsyncTask; context must be an Activity, since the task casts it
        // in order to finish it.
        new UninstallTask(context).execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.ResLayouts.layout_settings);
        // Views are bound as soon as the layout is set, but switch state is drawn later, in
        // onResume.
        findViews();

        findViewById(AppResources.ResIds.b_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here rather than only in onCreate picks up changes made in Authentication,
        // the device admin prompt or the language dialog.
        refreshSwitches();
    }

    private static class UninstallTask extends AsyncTask<Void, Void, Void> {

        /**
         * Holds the caller's context for both the background step and onPostExecute.
         */
        private Context context;

        public UninstallTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The camera is re-enabled and camDisabled cleared while admin is still active,
            // because setCameraDisabled needs an active admin; this must come before the
            // removeActiveAdmin call below.
            if (DeviceAdminUtil.getPolicyManager(context).isAdminActive(DeviceAdminUtil.getAdminComponent(context))) {
                DeviceAdminUtil.getPolicyManager(context).setCameraDisabled(DeviceAdminUtil.getAdminComponent(context), false);
                new PrefStore(context).putBoolean("camDisabled", false);
            }

            // Both services are stopped and their notification cancelled, so nothing keeps running
            // or showing once the app is removed.
            context.stopService(new Intent(context, RunningService.class));
            context.stopService(new Intent(context, BackgroundService.class));

            ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).cancel(RunningService.NOTIFICATION_ID);

            DeviceAdminUtil.getPolicyManager(context).removeActiveAdmin(DeviceAdminUtil.getAdminComponent(context));
            ((Activity) context).finish();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the cleanup, so the system uninstall screen opens only
            // after admin has been released; an app that is still an active device admin cannot be
            // uninstalled.
            Intent intent = new Intent(Intent.ACTION_DELETE);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        }
    }
}
