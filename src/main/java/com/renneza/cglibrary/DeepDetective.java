/*
 * Screen that turns BackgroundService, the foreground-app monitor, on and off and shows its state
 * in a coloured status banner. On Lollipop and later, enabling needs usage access, checked through
 * AppOpsManager. Without access, the toggle opens a dialog that leads to the system settings, and
 * onActivityResult enables monitoring if access is present on return. The "enable_deepdetective"
 * preference holds the chosen state and defaults to true. Full and lite versions differ here in
 * toast wording, info text and the lite view.
 */
package com.renneza.cglibrary;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DeepDetective extends BaseActivity {

    private PrefStore settings;

    /**
     * Ties the usage access settings result back to onActivityResult.
     */
    public final int usageRequestCode = 424224;

    /**
     * The toggle shows on or off art and flips the preference when tapped.
     */
    private ImageView toggleButton;
    /**
     * Hides the banner; its cross icon is green or red to match the state.
     */
    private ImageView closeInfoImage;

    /**
     * Banner made visible again by every updateStatusView call, even after the user has closed it.
     */
    private RelativeLayout statusLayout;

    private TextView statusText;

    /**
     * context must be an Activity, since Permit casts it to start the settings screen for a
     * result. Cancel stores the detective as off. When cancelable is true, a More button also
     * stores it off and opens this screen, and setCancelable receives false, so back does not
     * dismiss the dialog.
     */
    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    public void showUsageAccessDialog(final Context context, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(context.getResources().getString(R.string.use_dd))
                .setCancelable(!cancelable)
                .setPositiveButton(R.string.permit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);

                        ((Activity) context).startActivityForResult(intent, usageRequestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PrefStore settings = new PrefStore(context);
                        settings.putBoolean("enable_deepdetective", false);
                    }
                });

        if (cancelable) {
            builder.setNeutralButton(R.string.more, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    PrefStore settings = new PrefStore(context);
                    settings.putBoolean("enable_deepdetective", false);
                    Intent appIntent = new Intent(context, DeepDetective.class);
                    context.startActivity(appIntent);
                }
            });
        }

        builder.show();
    }

    /**
     * Checks the usage stats app op for this app's uid. Only MODE_ALLOWED counts, so any other
     * mode, including MODE_DEFAULT, gives false.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow("android:get_usage_stats",
                android.os.Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * The result code is not read; access is checked afresh instead. If access is still missing,
     * neither the preference nor the view changes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (usageRequestCode == requestCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (hasUsageStatsPermission(this)) {
                    settings.putBoolean("enable_deepdetective", true);

                    updateStatusView(true);

                    if (!isServiceRunning(DeepDetective.this))
                        enableDetective(this, true);
                }
            }
        }
    }

    /**
     * Paints the banner green when enabled, red when not. On Lollipop and later, enabled true
     * without usage access repaints nothing, so the previous look stays.
     */
    private void updateStatusView(boolean enabled) {
        statusLayout.setVisibility(View.VISIBLE);

        if (enabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (hasUsageStatsPermission(this)) {
                    toggleButton.setImageResource(R.drawable.button_main_on);

                    statusLayout.setBackgroundColor(getResources().getColor(R.color.green_opaque));
                    statusText.setText(getResources().getString(R.string.dd_status_enabled));
                    statusText.setTextColor(getResources().getColor(R.color.textcolor_green));
                    closeInfoImage.setImageResource(R.mipmap.ic_cross_green);
                }
            } else {
                toggleButton.setImageResource(R.drawable.button_main_on);

                statusLayout.setBackgroundColor(getResources().getColor(R.color.green_opaque));
                statusText.setText(getResources().getString(R.string.dd_status_enabled));
                statusText.setTextColor(getResources().getColor(R.color.textcolor_green));
                closeInfoImage.setImageResource(R.mipmap.ic_cross_green);
            }
        } else {
            toggleButton.setImageResource(R.drawable.button_main_off);

            statusLayout.setBackgroundColor(getResources().getColor(R.color.red_opaque));
            statusText.setText(getResources().getString(R.string.dd_status_disabled));
            statusText.setTextColor(getResources().getColor(R.color.textcolor_red));

            closeInfoImage.setImageResource(R.mipmap.ic_cross_red);
        }
    }

    /**
     * Returns true at the first running service whose class name is BackgroundService, and false
     * if none matches.
     */
    public boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (BackgroundService.class.getName().equals(service.service.getClassName()))
                return BackgroundService.class.getName().equals(service.service.getClassName());
        }
        return false;
    }

    /**
     * Stops the service and shows a toast; the preference is written by the caller beforehand.
     */
    public void disableDetective() {
        stopService(new Intent(this, BackgroundService.class));

        if (isFullVersion(this) || hasFullVersionLicense(this)) {
            ToastHelper.show(this, getResources().getString(R.string.deep_detective) + " " + getResources().getString(R.string.disabled));
        } else {
            ToastHelper.show(this, getResources().getString(R.string.deep_detective_lite) + " " + getResources().getString(R.string.disabled));
        }
    }

    /**
     * Starts BackgroundService only when the preference is on (true if never set) and the service
     * is not already running. On Lollipop and later it also needs usage access, and otherwise
     * returns silently. It uses its own PrefStore from the given context rather than the field,
     * which onCreate sets only when this class runs as an activity.
     */
    public void enableDetective(Context context, boolean showToast) {
        PrefStore settings = new PrefStore(context.getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (hasUsageStatsPermission(context)) {
                if (settings.getBoolean("enable_deepdetective", true) && !isServiceRunning(context)) {
                    context.startService(new Intent(context, BackgroundService.class));
                    if (showToast) {
                        if (isFullVersion(context) || hasFullVersionLicense(context)) {
                            ToastHelper.show(context, context.getResources().getString(R.string.deep_detective) + " " + context.getResources().getString(R.string.enabled));
                        } else {
                            ToastHelper.show(context, context.getResources().getString(R.string.deep_detective_lite) + " " + context.getResources().getString(R.string.enabled));
                        }
                    }
                }
            }
        } else {
            if (settings.getBoolean("enable_deepdetective", true) && !isServiceRunning(context)) {
                context.startService(new Intent(context, BackgroundService.class));

                if (showToast) {
                    if (isFullVersion(context) || hasFullVersionLicense(context)) {
                        ToastHelper.show(context, context.getResources().getString(R.string.deep_detective) + " " + context.getResources().getString(R.string.enabled));                        } else {
                        ToastHelper.show(context, context.getResources().getString(R.string.deep_detective_lite) + " " + context.getResources().getString(R.string.enabled));
                    }
                }
            }
        }
    }

    /**
     * The initial look comes from the preference, with true as the default.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_deep_detective);

        settings = new PrefStore(this);

        LanguageUtil.setLanguage(this, settings.getString("language", "en"));

        toggleButton = (ImageView) findViewById(R.id.b_deepdetective);

        closeInfoImage = (ImageView) findViewById(R.id.close_info);

        statusLayout = (RelativeLayout) findViewById(R.id.status);

        statusText = (TextView) findViewById(R.id.tv_status);

        updateStatusView(settings.getBoolean("enable_deepdetective", true));

        // Tapping flips the state. Turning it off writes the preference, repaints and stops the
        // service. Turning it on needs usage access on Lollipop and later; without access it shows
        // the dialog and changes nothing until a result comes back.
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (settings.getBoolean("enable_deepdetective", true)) {
                    settings.putBoolean("enable_deepdetective", false);

                    updateStatusView(false);

                    disableDetective();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (hasUsageStatsPermission(DeepDetective.this)) {
                            settings.putBoolean("enable_deepdetective", true);

                            updateStatusView(true);

                            if (!isServiceRunning(DeepDetective.this)) {
                                enableDetective(DeepDetective.this, true);
                            }
                        } else {
                            showUsageAccessDialog(DeepDetective.this, false);
                        }
                    } else {
                        settings.putBoolean("enable_deepdetective", true);

                        updateStatusView(true);

                        if (!isServiceRunning(DeepDetective.this)) {
                            enableDetective(DeepDetective.this, true);
                        }
                    }
                }
            }
        });

        closeInfoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                statusLayout.setVisibility(View.GONE);
            }
        });

        ImageView close = (ImageView) findViewById(R.id.b_close);

        TextView info = (TextView) findViewById(R.id.info);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeepDetective.this.finish();
            }
        });

        // The lite version keeps its lite view and shorter text, and the full version hides that
        // view.
        if (!(isFullVersion(this) || hasFullVersionLicense(this))) {
            info.setText(getResources().getString(R.string.dd_text_lite));
        } else {
            findViewById(R.id.lite).setVisibility(View.GONE);
            info.setText(getResources().getString(R.string.dd_text));
        }
    }
}
