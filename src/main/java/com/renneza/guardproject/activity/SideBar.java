/*
 * Main screen activity built around a navigation drawer. The drawer header shows today's and
 * overall block counts plus a 31-point line chart, a list routes each section to its screen, and a
 * bottom bar offers mail support, rating and more apps. onCreate inflates the layout and toolbar,
 * then initOnCreate binds the views before setupGraph, setupRecyclerView and setupBottombar run.
 * The inherited hasPro flag decides whether real numbers and PRO badges appear. The optional
 * Uninstall row runs a background task that re-enables the camera, stops the widget service,
 * removes device admin and then opens the system uninstall screen.
 */
package com.renneza.guardproject.activity;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.guardproject.CheckActivity;
import com.renneza.guardproject.R;
import com.renneza.guardproject.TinyDB;
import com.renneza.guardproject.WidgetNotification;
import com.renneza.guardproject.updater.Updater;
import com.renneza.guardproject.utility.CustomDialog;
import com.renneza.guardproject.utility.GraphDesign;
import com.renneza.guardproject.utility.RatingsDialog;
import com.renneza.guardproject.utility.Statistics;
import com.renneza.guardproject.utility.Utility;
import com.renneza.guardproject.utility.admin.Admin;
import com.renneza.guardproject.utility.object.Notification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;

public class SideBar extends CheckActivity {

    protected AppCompatImageView openSidebar;
    private LinearLayout graph;
    private DrawerLayout mDrawer;
    private TextView blocked_today, blocked_overall;
    /**
     * Kept as a field so the pro-status callback in initOnCreate can redraw the badges once the
     * list exists.
     */
    private SidebarAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        Utility.ToolbarUtility.setup(this, getString(R.string.status_bar_title_overview));

        initOnCreate();
        new Updater(this).check();

        dismiss = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            closeDrawer();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (isDrawerOpen() && hasPro) updateDrawer();
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Marks the main screen as visible in the app object, and onDestroy clears the flag. A failure
     * to reach the app object is ignored.
     */
    private void initOnCreate() {
        try {
            getApp().mainIsVisible = true;
        } catch (Exception ignored) {
        }

        // The password prompt and the pro check both start before any view is bound.
        askPassword(0);
        checkProfessional(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback recomputes hasPro, toggles the pro banner, and notifies the adapter
                // so the badges follow the new status. The adapter can still be null if this fires
                // before setupRecyclerView, hence the check.
                hasPro = CheckActivity.hasPro(SideBar.this);
                findViewById(R.id.proSidebar).setVisibility(hasPro ? View.GONE : View.VISIBLE);

                if (adapter != null) adapter.notifyDataSetChanged();
            }
        });

        graph = findViewById(R.id.graph);
        mDrawer = findViewById(R.id.mDrawer);
        blocked_today = findViewById(R.id.blockedToday);
        blocked_overall = findViewById(R.id.blockedTotal);

        // Sets the banner from the current hasPro value. The callback above corrects it later if
        // the status changes.
        findViewById(R.id.proSidebar).setVisibility(hasPro ? View.GONE : View.VISIBLE);

        // graph and mDrawer must be assigned before this call, because setupGraph draws the chart
        // immediately and attaches the drawer listener.
        setupGraph();
        setupRecyclerView();
        setupBottombar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getApp().mainIsVisible = false;
    }

    private void setupGraph() {
        // Draws the chart once up front so the drawer is filled before its first open.
        updateDrawer();

        mDrawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            // Guard so the refresh runs only on the first slide event after each close, not on
            // every animation frame.
            private boolean updatingCounts = false;

            public void onDrawerSlide(View drawerView, float slideOffset) {
                if (!updatingCounts) {
                    updatingCounts = true;
                    updateDrawer();
                }
            }

            public void onDrawerOpened(View view) {
            }

            public void onDrawerClosed(View view) {
                // Re-arms the guard, so the next opening slide refreshes the counts again.
                updatingCounts = false;
            }

            public void onDrawerStateChanged(int newState) {
            }
        });
    }

    private void setupRecyclerView() {
        // List order is display order. Every user gets these six rows.
        ArrayList<Section> sections = new ArrayList<>(Arrays.asList(
                new Section(Type.Console, R.drawable.vector_protection, R.string.sidebar_menu_title_protectionconsole),
                new Section(Type.DeepDetective, R.drawable.vector_logo_star, R.string.deepDetectiveStd_name),
                new Section(Type.Whitelist, R.drawable.vector_report, R.string.sidebar_menu_title_whitelist),
                new Section(Type.Dark, R.drawable.vector_dark, R.string.sidebar_menu_title_dark),
                new Section(Type.Settings, R.drawable.vector_settings, R.string.sidebar_menu_title_configuration),
                new Section(Type.InApp, R.drawable.vector_purchase, R.string.inApp_title)
        ));
        // The Uninstall row exists only when the inherited isCG flag is set.
        if (isCG) sections.add(new Section(Type.Uninstall, R.drawable.vector_delete, R.string.uninstall));

        RecyclerView mRecyclerView = findViewById(R.id.mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Safe to fix the size, because the list never changes after it is built.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(adapter = new SidebarAdapter(this, sections));
    }

    private void setupBottombar() {
        findViewById(R.id.support).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_SENDTO with a mailto URI limits the handlers to mail apps. The body opens
                // with blank lines for the user's text, followed by a separator and the device
                // info.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:support@vendor.example"));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getAppName(SideBar.this) + " Android Support");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n=====\n" + Utility.DeviceInfo.getSystemInfo(SideBar.this, tinyDB.getString(Settings.getCurrentAppName(SideBar.this), getString(R.string.app_name))));
                try {
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.sidebar_bottom_contactSupport) + "..."));
                } catch (ActivityNotFoundException ex) {
                    // Shown when no app can handle the mail intent, instead of crashing.
                    Toast.makeText(SideBar.this, getString(R.string.no_mail_clients_installed), Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new RatingsDialog(SideBar.this).show();
            }
        });
        findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Tries the store app URI first. If no activity handles it, the web URL is
                    // tried, and if that also fails the tap does nothing.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=DEVELOPER_ID")));
                } catch (android.content.ActivityNotFoundException e) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")));
                    } catch (android.content.ActivityNotFoundException ignored) {
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the chart from scratch: the old view is removed and a fresh one is added each time.
     */
    private void updateGraph() {
        try {
            graph.removeAllViews();
        } catch (Exception ignored) {
        }

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        XYSeries series = new XYSeries("");
        List<Statistics.Statistic> statistics = Statistics.getAllStatistics(this);
        // Creates 31 points with x from 30 down to 0, where point x takes statistics index 30 - x.
        // For example, x = 30 reads index 0 and x = 0 reads index 30. Without pro, every point is
        // 0.
        for (int i = 30; i >= 0; i--) {
            try {
                series.add(i, hasPro ? statistics.get(Math.abs(i - 30)).getBlockAmount() : 0);
            } catch (IndexOutOfBoundsException e) {
                series.add(i, 0);
            }
        }
        dataset.addSeries(series);
        GraphicalView chartView = ChartFactory.getLineChartView(this, dataset, GraphDesign.Sidebar(this));
        graph.addView(chartView);
    }

    protected void updateDrawer() {
        // Without pro, the counters keep whatever text the layout gives them. Today's count comes
        // from the statistic for the current date, and the overall count comes from the stored
        // "detected_overall" value, defaulting to 0.
        if (hasPro) {
            blocked_today.setText(String.valueOf(Statistics.get(this, new Date()).getBlockAmount()));
            blocked_overall.setText(String.valueOf(tinyDB.getInt("detected_overall", 0)));
        }
        // The chart is redrawn on every call, whether or not the user has pro.
        updateGraph();
    }

    protected boolean isDrawerOpen() {
        // All drawer helpers act on the drawer anchored at the START edge.
        return mDrawer.isDrawerOpen(GravityCompat.START);
    }

    protected void closeDrawer() {
        mDrawer.closeDrawer(GravityCompat.START);
    }

    protected void openDrawer() {
        mDrawer.openDrawer(GravityCompat.START);
    }

    /**
     * Binds each Section to a row, with an icon, a title, an optional badge and, for the theme row
     * only, a switch. A tap is routed by the section's type.
     */
    private class SidebarAdapter extends RecyclerView.Adapter<SidebarAdapter.RowHolder> {
        private ArrayList<Section> mRows;
        private LayoutInflater mInflater;
        private Context context;

        private SidebarAdapter(Context context, ArrayList<Section> items) {
            mRows = items;
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            return new RowHolder(mInflater.inflate(R.layout.adapter_sidebar, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(@NonNull SidebarAdapter.RowHolder holder, int position) {
            Section section = mRows.get(position);

            holder.mIcon.setImageResource(section.getIcon());
            holder.mTitle.setText(context.getString(section.getTitle()));
            // DeepDetective is labelled "Ltd.", and every other row is labelled "PRO".
            holder.mPro.setText(section.getType() == Type.DeepDetective ? "Ltd." : "PRO");

            // Without pro, the badge appears only on the Console, DeepDetective and Whitelist
            // rows. With pro, no badge appears.
            holder.mPro.setVisibility(!hasPro && section.getType() != Type.InApp &&
                    section.getType() != Type.Settings &&
                    section.getType() != Type.Uninstall &&
                    section.getType() != Type.Dark ? View.VISIBLE : View.GONE);

            holder.switchSidebar.setVisibility(section.getType() == Type.Dark ? View.VISIBLE : View.GONE);
            // The switch mirrors the current theme. A tap on it is forwarded to the row click, so
            // the same theme toggle runs and the restart redraws the switch state.
            holder.switchSidebar.setChecked(isDarkMode);
            holder.switchSidebar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.itemView.performClick();
                }
            });

            // Tapping the badge itself goes to the in-app purchase screen rather than the row's
            // own target.
            holder.mPro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(context, ActivityInApp.class));
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (section.getType()) {
                        case Console:
                            startActivity(new Intent(context, ActivityConsole.class));
                            return;
                        case DeepDetective:
                            startActivity(new Intent(context, ActivityDeepDetective.class));
                            return;
                        case Whitelist:
                            startActivity(new Intent(context, ActivityWhitelist.class));
                            return;
                        case Settings:
                            startActivity(new Intent(context, Settings.class));
                            return;
                        case InApp:
                            startActivity(new Intent(context, ActivityInApp.class));
                            return;
                        case Dark:
                            // Stores the opposite theme (0 when dark is active, 1 otherwise), then
                            // restarts the activity so the new theme takes effect.
                            tinyDB.putInt("theme", isDarkMode ? 0 : 1);
                            Utility.restartActivity(context);
                            return;
                        case Uninstall:
                            // Asks for confirmation first. Only the positive button starts the
                            // Uninstall task, and the negative button just dismisses the dialog.
                            new CustomDialog(context).setTitle(R.string.uninstall_title).setMessage(R.string.uninstall_warning).setPositiveButton(R.string.uninstall, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    new Uninstall(context).execute();
                                }
                            }).setNegativeButton(android.R.string.no, null).show();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mRows.size();
        }

        /**
         * Caches the row's views once, so binding does not search the layout again.
         */
        class RowHolder extends RecyclerView.ViewHolder {
            private ImageView mIcon;
            private TextView mTitle, mPro;
            private SwitchCompat switchSidebar;

            private RowHolder(View itemView) {
                super(itemView);
                mPro = itemView.findViewById(R.id.pro);
                mIcon = itemView.findViewById(R.id.icon);
                mTitle = itemView.findViewById(R.id.title);
                switchSidebar = itemView.findViewById(R.id.switchSidebar);
            }
        }
    }

    /**
     * The context passed in is the SideBar itself, which the cast to Activity in doInBackground
     * relies on.
     */
    private static class Uninstall extends AsyncTask<Void, Void, Void> {
        private Context context;

        private Uninstall(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... arg) {
            try {
                // Lifts the camera restriction only while this app is an active device admin.
                if (Admin.isActive(context)) {
                    Admin.getPolicyManager(context).setCameraDisabled(Admin.getAdmin(context), false);
                }
            } catch (NullPointerException e) {
                // If the admin helper throws a NullPointerException, the same camera re-enable is
                // posted to the main thread, using the DevicePolicyManager taken directly from the
                // system service.
                try {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                            if (dpm.isAdminActive(Admin.getAdmin(context))) {
                                dpm.setCameraDisabled(Admin.getAdmin(context), false);
                            }
                        }
                    });
                } catch (Exception ignored) {
                }
            }

            // After the camera step, the task stops the widget service, deletes the stored "Build"
            // key and drops device-admin rights, so the package can then be uninstalled.
            context.stopService(new Intent(context, WidgetNotification.class));
            new TinyDB(context).removeKey("Build");

            Admin.getPolicyManager(context).removeActiveAdmin(Admin.getAdmin(context));
            ((Activity) context).finish();
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Runs after the background work finishes. It clears the app's notifications, then
            // asks the system to uninstall this package.
            Notification.cancelAll(context);

            final Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            // Passing false means the uninstall screen returns no result to the caller.
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, false);
            context.startActivity(intent);
        }
    }

    /**
     * Immutable description of one drawer row: its type plus drawable and string resource ids.
     */
    private static class Section {
        private Type type;
        private int icon, title;

        private Section(Type type, int image, int title) {
            this.type = type;
            this.icon = image;
            this.title = title;
        }

        private Type getType() {
            return type;
        }

        private int getIcon() {
            return icon;
        }

        private int getTitle() {
            return title;
        }
    }

    /**
     * The type drives both the click routing in the adapter and the rules for which rows show a
     * badge or the switch.
     */
    public enum Type {
        Console, DeepDetective, Whitelist, Settings, InApp, Dark, Uninstall
    }
}
