/*
 * Main screen of the app: a toggle that disables or enables the device camera through
 * DevicePolicyManager, a drawer with counters, a chart and a menu, and a sliding panel listing
 * today's log. State lives in the prefs keys camDisabled, Logfile_today, detected_today,
 * detected_overall and detected_last_days. onCreate calls initViews, which looks up every view
 * before calling initDrawer, initSlidingPanel and initMenu, because those rely on the fields
 * already being set. A toggle tap goes through setCameraProtection. If the app is not yet device
 * admin, admin rights are requested first, and onActivityResult repeats the toggle with
 * pendingCameraProtect once they are granted. While the screen is visible, a local broadcast
 * receiver repaints the toggle from the stored state.
 */
package com.renneza.cameraguardfree;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.drawerlayout.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renneza.cglibrary.Authentication;
import com.renneza.cglibrary.BaseActivity;
import com.renneza.cglibrary.BlockHistory;
import com.renneza.cglibrary.CameraBlocker;
import com.renneza.guardproject.utility.GraphDesign;
import com.renneza.cglibrary.DeepDetective;
import com.renneza.cglibrary.DeviceAdmin;
import com.renneza.cglibrary.DeviceAdminUtil;
import com.renneza.guardproject.activity.ActivityInApp;
import com.renneza.cglibrary.LanguageUtil;
import com.renneza.cglibrary.MenuAdapter;
import com.renneza.cglibrary.NotificationCenter;
import com.renneza.cglibrary.PermissionApps;
import com.renneza.guardproject.activity.ActivityConsole;
import com.renneza.cglibrary.Settings;
import com.renneza.cglibrary.ShareUtil;
import com.renneza.cglibrary.ToastHelper;
import com.renneza.cglibrary.Whitelist;
import com.renneza.guardproject.CheckActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class Main extends BaseActivity {

    /**
     * Single instance used to enable detection, to check usage access and to supply
     * usageRequestCode, which onActivityResult matches against.
     */
    private DeepDetective deepDetective = new DeepDetective();

    /**
     * Built once in initViews before initDrawer runs, then reused for every chart that
     * refreshGraph rebuilds.
     */
    private XYMultipleSeriesRenderer chartTheme;

    private ComponentName adminComponent;
    private DevicePolicyManager devicePolicyManager;

    private SlidingUpPanelLayout slidingPanel;
    private DrawerLayout drawerLayout;
    private LinearLayout hoverLayout;
    private ImageView protectButton, closeSettingsButton, pullUpArrow, logfileOptionsButton;
    private TextView statusText, blockedTodayText, blockedOverallText, logfileText;

    /**
     * Registered in onStart and unregistered in onStop, so GUI-update broadcasts are handled only
     * while the activity is visible.
     */
    private BroadcastReceiver camStateReceiver;

    private LinearLayout graphLayout;
    private LinearLayout helpButton, shareButton, likeButton, moreAppsButton;

    private RelativeLayout changelogLayout;

    private String[] menuTitles;

    /**
     * Without active admin rights nothing is changed or stored; the request's result comes back
     * through onActivityResult. With admin rights, the camDisabled pref is written only after the
     * policy call, so the stored state follows what was applied.
     */
    private void setCameraProtection(Boolean bState) {
        if (!devicePolicyManager.isAdminActive(adminComponent)) {
            DeviceAdminUtil.requestAdmin(this);
        } else {
            devicePolicyManager.setCameraDisabled(adminComponent, bState);
            prefs.putBoolean("camDisabled", bState);
            applyProtection(bState, false, true);
        }
    }

    /**
     * deepCheck is true only from onResume, and showToast only from a user toggle. Every call also
     * makes sure the notification service is running and refreshes CameraBlocker.
     */
    private void applyProtection(Boolean bState, boolean deepCheck, boolean showToast) {
        if (deepCheck)
            deepDetective.enableDetective(this, false);

        updateProtectionState(bState);
        if (showToast)
            ToastHelper.showToast(this, getResources().getString(bState ? R.string.cam_protected : R.string.cam_unprotected));

        NotificationCenter.ensureRunningService(this);
        CameraBlocker.refresh(this);
    }

    /**
     * Changes only the views: the button image, the hover colour and the status text. Nothing is
     * stored.
     */
    private void updateProtectionState(boolean enable) {
        if (enable) {
            protectButton.setImageResource(R.drawable.button_main_on);
            hoverLayout.setBackgroundResource(R.drawable.view_hover_green);
            statusText.setText(getString(R.string.device_protected));
            statusText.setTextColor(getResources().getColor(R.color.green));
        } else {
            protectButton.setImageResource(R.drawable.button_main_off);
            hoverLayout.setBackgroundResource(R.drawable.view_hover_red);
            statusText.setText(getString(R.string.device_unprotected));
            statusText.setTextColor(getResources().getColor(R.color.red));

        }
    }

    /**
     * Keeps the drawer from refreshing its stats on every slide frame. It is cleared when the
     * drawer closes, so each opening refreshes once.
     */
    private boolean drawerRefreshed = false;

    private void initDrawer() {
        refreshStats();
        final ImageView settingsButton = (ImageView) findViewById(R.id.b_open_settings);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // The rotation follows the drawer's opening. Fully open (offset 1) gives 140
                // degrees and half open gives 70.
                settingsButton.setRotation(140 * slideOffset);

                if (!drawerRefreshed) {
                    drawerRefreshed = true;
                    refreshStats();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerRefreshed = false;
            }
        });
    }

    /**
     * Eight icons in the same order as menuTitles in initViews and as the position branches in
     * initMenu. Adding or moving an item means changing all three.
     */
    private int[] menuIcons = {
            R.mipmap.ic_menu_auto_prot,
            R.mipmap.ic_menu_star2,
            R.mipmap.ic_menu_autorun,
            R.mipmap.ic_menu_list,
            R.mipmap.ic_menu_notification,
            R.mipmap.ic_menu_like2,
            R.mipmap.ic_settings,
            R.mipmap.ic_action_delete
    };

    /**
     * Needs menuTitles to be filled first, which initViews does before calling this.
     */
    private void initMenu() {
        ListView listview = (ListView) findViewById(R.id.listView);
        listview.setAdapter(new MenuAdapter(this, menuTitles, menuIcons));
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 to 6 open a screen; 7 asks for confirmation before uninstalling.
                if (position == 0) {
                    Intent intent = new Intent(getApplicationContext(), ActivityConsole.class);
                    startActivity(intent);
                } else if (position == 1) {
                    Intent intent = new Intent(getApplicationContext(), DeepDetective.class);
                    startActivity(intent);
                } else if (position == 2) {
                    Intent intent = new Intent(getApplicationContext(), Whitelist.class);
                    startActivity(intent);
                } else if (position == 3) {
                    Intent intent = new Intent(getApplicationContext(), PermissionApps.class);
                    startActivity(intent);
                } else if (position == 4) {
                    Intent intent = new Intent(getApplicationContext(), NotificationCenter.class);
                    startActivity(intent);
                } else if (position == 5) {
                    Intent intent = new Intent(getApplicationContext(), ActivityInApp.class);
                    startActivity(intent);
                } else if (position == 6) {
                    Intent intent = new Intent(getApplicationContext(), Settings.class);
                    startActivity(intent);
                } else if (position == 7) {
                    // The negative button has no listener, so it only dismisses the dialog.
                    // Uninstalling starts only from the positive button.
                    AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
                    builder.setTitle(R.string.uninstall_title);
                    builder.setMessage(R.string.uninstall_warning);
                    builder.setNegativeButton(android.R.string.no, null);
                    builder.setPositiveButton(R.string.uninstall, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Settings.uninstallApp(Main.this);
                        }
                    });
                    builder.show();
                }
            }
        });
    }

    /**
     * The log text is rebuilt once per slide, not on every frame. The flag is cleared when the panel
     * collapses so the next slide up reloads it.
     */
    private boolean logLoaded = false;

    /**
     * Starts with the log options hidden and disabled, since the panel begins collapsed. The popup
     * is built before the slide listener can fade the button in.
     */
    private void initSlidingPanel() {
        setButtonAlpha(0f);
        initLogfileMenu();

        slidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelCollapsed(View panel) {
                logLoaded = false;
            }

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                setButtonAlpha(slideOffset);
                // The arrow turns from 0 to 180 degrees as the panel opens; an offset of 0.5 gives
                // 90.
                pullUpArrow.setRotation(slideOffset * 180);
                if (!logLoaded) {
                    logLoaded = true;
                    logfileText.setText("");
                    // Each entry is put in front of the text built so far, so the newest list
                    // entry ends up on top. For example, [a, b, c] produces "c\nb\na\n".
                    for (String array : prefs.getStringList("Logfile_today")) {
                        logfileText.setText(array + "\n" + logfileText.getText());
                    }
                }
            }

            @Override
            public void onPanelExpanded(View panel) {

            }

            @Override
            public void onPanelAnchored(View panel) {

            }

            @Override
            public void onPanelHidden(View view) {
            }
        });
    }

    /**
     * The popup is built once. Whether its first item is enabled is decided on each tap, because
     * today's log can change between taps.
     */
    private void initLogfileMenu() {
        final PopupMenu popupMenu = new PopupMenu(this, logfileOptionsButton);
        popupMenu.inflate(R.menu.logfile_menu);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Only the first menu item is handled; it exports the log text currently shown in
                // the panel.
                if (item == popupMenu.getMenu().getItem(0))
                    ToastHelper.exportLog(Main.this, logfileText);
                return false;
            }

        });

        logfileOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (prefs.getStringList("Logfile_today").size() == 0) {
                    popupMenu.getMenu().getItem(0).setEnabled(false);
                } else {
                    popupMenu.getMenu().getItem(0).setEnabled(true);
                }
                popupMenu.show();
            }
        });
    }

    /**
     * Language in effect when this screen was last built or stopped. onResume compares it with the
     * stored preference to notice a change made elsewhere.
     */
    String language = "";

    /**
     * Every findViewById comes first and menuTitles is filled before the init calls at the end,
     * because those calls use these fields.
     */
    protected void initViews() {
        devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this, DeviceAdmin.class);

        ImageView currentBadge = (ImageView) findViewById(R.id.current_badge);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        statusText = (TextView) findViewById(R.id.status);
        blockedTodayText = (TextView) findViewById(R.id.blocked_today);
        protectButton = (ImageView) findViewById(R.id.b_protect);
        closeSettingsButton = (ImageView) findViewById(R.id.b_close_settings);
        pullUpArrow = (ImageView) findViewById(R.id.sliding_pullup);
        hoverLayout = (LinearLayout) findViewById(R.id.hover);
        helpButton = (LinearLayout) findViewById(R.id.b_help);
        shareButton = (LinearLayout) findViewById(R.id.b_share);
        likeButton = (LinearLayout) findViewById(R.id.b_like);
        moreAppsButton = (LinearLayout) findViewById(R.id.b_moreapps);
        graphLayout = (LinearLayout) findViewById(R.id.graph);
        blockedOverallText = (TextView) findViewById(R.id.blocked_overall);
        logfileOptionsButton = (ImageView) findViewById(R.id.logfile_options);
        logfileText = (TextView) findViewById(R.id.logfile);
        changelogLayout = (RelativeLayout) findViewById(R.id.changelog);

        setupActivity(this);
        chartTheme = GraphDesign.Sidebar(this);

        menuTitles = new String[]{
                getResources().getString(R.string.protection_console),
                getResources().getString(R.string.menu_deep_detective),
                getResources().getString(R.string.whitelist_manager),
                getResources().getString(R.string.applist),
                getResources().getString(R.string.notification_center),
                getResources().getString(R.string.title_inapp),
                getResources().getString(R.string.menu_settings),
                getResources().getString(R.string.uninstall)
        };

        // The tap reads the stored camDisabled state, not the button image. The requested state is
        // kept in pendingCameraProtect so it can be applied again after an admin grant.
        protectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (prefs.getBoolean("camDisabled", false)) {
                    pendingCameraProtect = false;
                    setCameraProtection(false);
                } else {
                    pendingCameraProtect = true;
                    setCameraProtection(true);
                }
            }
        });

        closeSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                }
            }
        });

        // Repaints only from the stored state, with no toast and no service refresh.
        camStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateProtectionState(prefs.getBoolean("camDisabled", false));
            }
        };

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.sendSupportEmail(Main.this);
            }
        });

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.openPlayStore(Main.this);
            }
        });

        moreAppsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.openDeveloperPage(Main.this);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.shareApp(Main.this);
            }
        });

        language = prefs.getString("language", "en");

        // A height of 0 collapses the changelog area when the screen opens.
        final ViewGroup.LayoutParams layoutParams = changelogLayout.getLayoutParams();
        layoutParams.height = 0;
        changelogLayout.setLayoutParams(layoutParams);

        // Uses the stored current_badge resource if there is one. Otherwise it shows the pro badge
        // when the package name equals PRO_PACKAGE_NAME, and the free badge if not.
        currentBadge.setImageResource(prefs.getInt("current_badge", getPackageName().equals(PRO_PACKAGE_NAME)
                ? R.mipmap.badge_pro : R.mipmap.badge_free));
        final TextView getProButton = (TextView) findViewById(R.id.get_pro2);
        // The get_pro2 button is hidden when the app is either purchased or unlocked. The separate
        // get_pro view is hidden only when unlocked.
        if (isPurchased(this) || isProUnlocked(this)) {
            getProButton.setVisibility(View.GONE);
        } else {
            getProButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(Main.this, ActivityInApp.class));
                }
            });
        }
        if (isProUnlocked(this)) {
            findViewById(R.id.get_pro).setVisibility(View.GONE);
        }

        if (prefs.getInt("delay", 1000) != 1000)
            prefs.getInt("delay", 20);

        CheckActivity.checkProfessional(this, null);
        BlockHistory.update(this);

        initDrawer();
        initSlidingPanel();
        initMenu();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (slidingPanel != null &&
                (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                        slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            if (backPressedOnce) {
                super.onBackPressed();
            } else {
                backPressedOnce = true;
                Toast.makeText(this, getString(R.string.back_again), Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }

    private boolean backPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_drawer);

        initViews();

        // A non-empty Build preference opens Authentication on top. Main is not finished, so it
        // stays underneath.
        if (!prefs.getString("Build", "").equals("")) {
            Intent intent = new Intent(this, Authentication.class);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only permissionRequestCode is handled. An empty grantResults, as with a cancelled
        // request, counts as a denial and shows the need_permission toast.
        switch (requestCode) {
            case permissionRequestCode:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new ExtractLogTask().execute();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.need_permission), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A language change applies the new locale and reloads this screen; the protection step
        // below still runs afterwards.
        if (!language.equals(prefs.getString("language", "en"))) {
            language = prefs.getString("language", "en");
            LanguageUtil.setLanguage(this, prefs.getString("language", "en"));
            reloadActivity(this);
        }
        // Reapplies the stored protection state with a deep check and no toast each time the
        // screen comes back.
        applyProtection(prefs.getBoolean("camDisabled", false), true, false);
        // Stats are refreshed here only if the drawer is already open; otherwise opening the
        // drawer refreshes them.
        if (isProUnlocked(this) && drawerLayout.isDrawerOpen(Gravity.START))
            refreshStats();
    }

    /**
     * The counters are written only when pro is unlocked, so otherwise they keep their layout
     * text. The graph is rebuilt in every case.
     */
    private void refreshStats() {
        if (isProUnlocked(this)) {
            blockedTodayText.setText(String.valueOf(prefs.getInt("detected_today", 0)));
            blockedOverallText.setText(String.valueOf(prefs.getInt("detected_overall", 0)));
        }
        refreshGraph();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result of the device admin request
        if (DeviceAdminUtil.REQUEST_CODE_ADMIN == requestCode) {
            // Admin rights are active now, so setCameraProtection takes the policy branch with the
            // state the user asked for. Only on the very first grant (firstAsk), and on Lollipop
            // or later, DeepDetective is enabled if usage access exists; otherwise the usage
            // access dialog appears after one second.
            if (RESULT_OK == resultCode) {
                setCameraProtection(pendingCameraProtect);

                if (prefs.getBoolean("firstAsk", true)) {
                    prefs.putBoolean("firstAsk", false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (deepDetective.hasUsageStatsPermission(this)) {
                            deepDetective.enableDetective(Main.this, true);
                        } else {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    deepDetective.showUsageAccessDialog(Main.this, true);
                                }
                            }, 1000);
                        }
                    }
                }
            }
        } else if (deepDetective.usageRequestCode == requestCode) {
            // Coming back from the usage access request, detection is enabled only if access was
            // actually granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (deepDetective.hasUsageStatsPermission(this)) {
                    deepDetective.enableDetective(Main.this, true);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(camStateReceiver, new IntentFilter("com.renneza.cglibrary.update.gui"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The language is captured at stop, so a change made while another screen is in front
        // triggers a reload in onResume.
        language = prefs.getString("language", "en");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(camStateReceiver);
    }

    /**
     * At exactly 0 the button is both invisible and disabled, so it can't be tapped while the
     * panel is collapsed. Its word fades with it.
     */
    private void setButtonAlpha(Float alpha) {
        logfileOptionsButton.setAlpha(alpha);
        findViewById(R.id.logfile_options_label).setAlpha(alpha);
        if (alpha == 0) {
            logfileOptionsButton.setEnabled(false);
        } else {
            logfileOptionsButton.setEnabled(true);
        }
    }

    /**
     * The state requested by the last toggle tap, applied again in onActivityResult once admin
     * rights are granted.
     */
    private boolean pendingCameraProtect = false;
    private final int permissionRequestCode = 93728;

    /**
     * Clears the previous chart so only one is shown, then plots one point per entry of
     * detected_last_days, using the index as x. For example, [3, 0, 5] becomes (0,3), (1,0),
     * (2,5). Without pro every y is 0, so the chart keeps the same length but stays flat.
     */
    private void refreshGraph() {
        try {
            graphLayout.removeAllViews();
        } catch (NullPointerException ignored) {

        }
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        XYSeries series = new XYSeries("");
        ArrayList<Integer> values = prefs.getIntegerList("detected_last_days");
        for (int i = 0; i < values.size(); i++) {
            if (isProUnlocked(this)) {
                series.add(i, values.get(i));
            } else {
                series.add(i, 0);
            }
        }

        dataset.addSeries(series);
        GraphicalView chartView = ChartFactory.getLineChartView(this, dataset, chartTheme);
        graphLayout.addView(chartView);
        graphLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ActivityConsole.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Shows a dialog that can't be cancelled, extracts the log in the background, then shares the
     * file or shows an error on the main thread. result is set in doInBackground and read only in
     * onPostExecute.
     */
    private class ExtractLogTask extends AsyncTask<Void, Void, Void> {

        private ToastHelper.ExtractResult result;
        private ProgressDialog progressDialog = new ProgressDialog(Main.this);

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getResources().getString(R.string.extracting));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            result = ToastHelper.extractLog(Main.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void nulled) {
            super.onPostExecute(nulled);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // On success the file is shared only if it exists, and nothing is shown otherwise. A
            // failed extraction shows the extracting_error toast.
            if (result.isSuccess()) {
                File file = result.getFile();
                if (file.exists()) {
                    ShareUtil.shareFile(Main.this, file, getResources().getString(R.string.extracting_success), "text/plain");
                }
            } else
                Toast.makeText(Main.this, getResources().getString(R.string.extracting_error), Toast.LENGTH_SHORT).show();
        }
    }
}
