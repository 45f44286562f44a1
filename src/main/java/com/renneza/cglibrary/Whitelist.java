/*
 * Shows an activity that lists installed apps, with the stored whitelist of package names on top,
 * and lets the user toggle each app in or out of that list. onCreate calls initViews, which reads
 * the list from objectStore under "whitelisted_apps", and then starts LoadAppsTask. The task
 * copies that list, builds sorted AppEntry rows off the UI thread and gives an AppAdapter to the
 * ListView when it finishes. The adapter's lock buttons edit the shared whitelistedPackages list
 * in place and save it on each toggle, and onPause saves it again. Swipe-to-refresh runs the task
 * again, and the static helpers work from the stored list or the system camera handler without an
 * instance.
 */
package com.renneza.cglibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import com.google.android.material.snackbar.Snackbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.renneza.guardproject.activity.ActivityInApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class Whitelist extends BaseActivity {
    /**
     * Used in the shown code only in onResume, to ask for the usage-stats permission on Lollipop
     * and later.
     */
    private DeepDetective deepDetective = new DeepDetective();
    /**
     * Loaded in initViews and then shared by the row buttons, LoadAppsTask's copy and onPause, so
     * it must be set before the first loadApps call, as onCreate does.
     */
    private ArrayList<String> whitelistedPackages;
    /**
     * Set the first time the notice dialog is shown, so a swipe refresh in the same activity
     * instance does not show it again.
     */
    private boolean noticeShown = false;
    private ArrayList<AppEntry> apps = null;
    /**
     * Each load replaces it in onPreExecute; after doInBackground it holds the whitelisted rows
     * followed by all other rows and becomes the adapter's list.
     */
    private ArrayList<AppEntry> whitelistedApps = new ArrayList<>();
    private LinearLayout searchField;
    private EditText searchEdit;
    private TextView statusText;
    private RelativeLayout statusLayout;
    private String searchText = "";
    private ListView listView;
    private AppAdapter adapter;
    private SwipeRefreshLayout refreshLayout;

    /**
     * resolveActivity returns null when no app handles the image-capture intent, so the chained
     * getPackageName throws NullPointerException and the fixed default package name is returned
     * instead.
     */
    public static String getCameraPackage(Context context) {
        String defaultCam = "com.android.camera";
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            defaultCam = cameraIntent.resolveActivity(context.getPackageManager()).getPackageName();
        } catch (NullPointerException ignored) {
        }
        return defaultCam;
    }

    private void initViews() {
        statusLayout = (RelativeLayout) findViewById(AppResources.ResIds.status);
        statusText = (TextView) findViewById(AppResources.ResIds.currently_whitelisted);
        listView = (ListView) findViewById(AppResources.ResIds.listView);
        refreshLayout = (SwipeRefreshLayout) findViewById(AppResources.ResIds.pullToRefresh);
        searchEdit = (EditText) findViewById(AppResources.ResIds.search_edittext);
        searchField = (LinearLayout) findViewById(AppResources.ResIds.search_field);
        ImageView i_info = (ImageView) findViewById(AppResources.ResIds.b_info);
        TextView getPro = (TextView) findViewById(AppResources.ResIds.get_pro);// Pro
        ImageView close_info = (ImageView) findViewById(AppResources.ResIds.close_info);

        // Must run before loadApps, because onPreExecute copies this list and getView reads it.
        whitelistedPackages = objectStore.getList("whitelisted_apps");

        refreshLayout.setColorSchemeResources(AppResources.ResColors.colorAccent);
        // The status text and list stay hidden until onPostExecute fills them and makes them
        // visible.
        statusText.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The list stays disabled until onPostExecute enables it again. A swipe reload
                // passes false because the refresh spinner already shows progress.
                listView.setEnabled(false);
                loadApps(false);
            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The keyboard is hidden for any editor action, but only the search action is
                // reported as handled and passes the trimmed text to search.
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(searchEdit.getText().toString().trim());
                    handled = true;
                }
                return handled;
            }
        });

        searchField.setVisibility(View.GONE);

        // When neither isPro nor hasProAccess returns true, the info icon is hidden and the
        // get_pro view opens ActivityInApp. Otherwise get_pro is hidden and the info icon shows
        // the whitelist_info text in a dialog.
        if (!isPro(this) && !hasProAccess(this)) {// Pro
            i_info.setClickable(false);
            i_info.setVisibility(View.GONE);
            getPro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(Whitelist.this, ActivityInApp.class));
                }
            });
        } else {
            getPro.setVisibility(View.GONE);
            i_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDialog(getResources().getString(AppResources.ResStrings.whitelist_info));
                }
            });
        }

        close_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Despite its id, close_info opens the DeepDetective activity.
                startActivity(new Intent(getApplicationContext(), DeepDetective.class));
            }
        });
    }

    /**
     * context must be an Activity, because its content view anchors the snackbar. added = true
     * uses the red colour with the "added" label, and false uses green with "removed".
     */
    public static void showSnackbar(Context context, String text, boolean added) {
        // android.R.id.content is the activity's root content view, which is why the cast to
        // Activity is needed.
        Snackbar snackbar = Snackbar.make(
                ((Activity) context).findViewById(android.R.id.content),
                text,
                Snackbar.LENGTH_LONG);
        snackbar.setDuration(Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(ContextCompat.getColor(context, added ? AppResources.ResColors.red : AppResources.ResColors.green));
        // Snackbar shows its action button only when a listener is set, so an empty listener is
        // passed to keep the coloured label visible.
        snackbar.setAction(context.getResources().getString(added ? AppResources.ResStrings.added : AppResources.ResStrings.removed), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Below Lollipop the message text is forced to opaque white.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ((TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text)).setTextColor(0xffffffff);
        }
        snackbar.show();
    }

    private void showDialog(String msg) {
        new AlertDialog.Builder(Whitelist.this)
                .setMessage(msg)
                .setCancelable(true)
                .setNegativeButton(getResources().getString(AppResources.ResStrings.close), null)
                .show();
    }

    private void loadApps(boolean showDialog) {
        // An AsyncTask instance can be executed only once, so each load and each refresh creates a
        // new task.
        new LoadAppsTask(showDialog).execute();
    }

    public static boolean isWhitelisted(Context context, String packageName) {
        // Reads the stored list afresh, so the result reflects the last save: each lock toggle and
        // each onPause.
        return new ObjectStore(context).getList("whitelisted_apps").contains(packageName);
    }

    private void search(String search) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.ResLayouts.layout_whitelist);

        initViews();
        loadApps(true);

        findViewById(AppResources.ResIds.b_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the in-memory list as it stands, including toggles made since the last save.
        objectStore.putList("whitelisted_apps", whitelistedPackages);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The status layout is hidden when "enable_deepdetective" is true (default true). On
        // Lollipop and later, usage-stats permission must also be granted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (objectStore.getBoolean("enable_deepdetective", true) == true && deepDetective.hasUsageStatsPermission(getApplicationContext()))
                statusLayout.setVisibility(View.GONE);
        } else {
            if (objectStore.getBoolean("enable_deepdetective", true) == true)
                statusLayout.setVisibility(View.GONE);
        }
    }

    private class AppAdapter extends BaseAdapter implements SectionIndexer {
        /**
         * Maps an upper-cased first letter to its section index, which is the number of letters
         * seen before it.
         */
        private HashMap<String, Integer> sectionIndexes = new HashMap<String, Integer>();
        /**
         * Letters in first-seen order, returned by getSections, so index i here is section i.
         */
        private ArrayList<String> sectionLetters = new ArrayList<String>();
        /**
         * One entry per row, giving that row's section.
         */
        private ArrayList<Integer> sectionOfPosition = new ArrayList<Integer>();
        /**
         * One entry per section, giving the first row of that section.
         */
        private ArrayList<Integer> positionOfSection = new ArrayList<Integer>();
        private ArrayList<AppEntry> apps;
        private Context context;

        public AppAdapter(final Context context, ArrayList<AppEntry> apps, int whitelistedAppsCount) {
            this.context = context;
            this.apps = apps;

            // Rows before whitelistedAppsCount are the whitelisted block on top and are put in
            // section 0. Letters come only from the remaining rows, which are sorted by name, so
            // the letters are added in display order.
            for (int position = 0; position < apps.size(); position++) {
                if (position >= whitelistedAppsCount) {
                    String app = apps.get(position).getName();
                    if (app.length() > 0) {
                        String alphabet = app.substring(0, 1).toUpperCase();
                        if (!sectionIndexes.containsKey(alphabet)) {
                            // The new index equals the map size before the put, so letters are
                            // numbered 0, 1, 2 in display order. Example with whitelistedAppsCount
                            // 2 and rows Cam, Zed, Alpha, Beta, Bravo: A gets 0 and B gets 1, so
                            // sectionOfPosition becomes 0, 0, 0, 1, 1.
                            sectionIndexes.put(alphabet, sectionIndexes.size());
                            sectionLetters.add(alphabet);
                        }
                        if (sectionIndexes.containsKey(alphabet))
                            sectionOfPosition.add(sectionIndexes.get(alphabet));
                        else
                            sectionOfPosition.add(0);
                    } else {
                        sectionOfPosition.add(0);
                    }
                } else {
                    sectionOfPosition.add(0);
                }
            }

            // Each section maps to the first position below the whitelisted block whose recorded
            // section equals it. The default is 0.
            for (int sectionPosition = 0; sectionPosition < sectionIndexes.size(); sectionPosition++) {
                positionOfSection.add(0);
                // The search starts below the whitelisted block so those rows are never chosen. In
                // the example, section 0 maps to row 2 (Alpha) and section 1 maps to row 3 (Beta).
                for (int i = whitelistedAppsCount; i < apps.size(); i++) {
                    if (sectionOfPosition.get(i) == sectionPosition) {
                        positionOfSection.set(sectionPosition, i);
                        break;
                    }
                }
            }
        }

        public AppEntry getApp(int position) {
            return apps.get(position);
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return getApp(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getPositionForSection(int section) {
            int position = 0;
            try {
                // An index outside the list, negative or too large, falls back to the last
                // section's first row.
                position = positionOfSection.get(section);
            } catch (IndexOutOfBoundsException ignored) {
                position = positionOfSection.get(positionOfSection.size() - 1);
            }
            return position;
        }

        @Override
        public int getSectionForPosition(int position) {
            int section = 0;
            try {
                // A position outside the list falls back to the last row's section.
                section = sectionOfPosition.get(position);
            } catch (IndexOutOfBoundsException ignored) {
                section = sectionOfPosition.get(sectionOfPosition.size() - 1);
            }
            return section;
        }

        @Override
        public Object[] getSections() {
            return sectionLetters.toArray();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are. Every field and the click listener are set
            // again below, so no data from an earlier row remains.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(AppResources.ResLayouts.adapter_whitelist, null);
            }

            TextView titel = (TextView) convertView.findViewById(AppResources.ResIds.tf_titel);
            TextView subtitel = (TextView) convertView.findViewById(AppResources.ResIds.tf_subtitel);
            final ImageView symbol = (ImageView) convertView.findViewById(AppResources.ResIds.symbol);
            final ImageView lockButton = (ImageView) convertView.findViewById(AppResources.ResIds.b_lock);

            titel.setText(apps.get(position).getName());
            subtitel.setText(apps.get(position).getPackageName());
            symbol.setImageDrawable(apps.get(position).getIcon());
            // The icon follows the shared list: a listed package shows the unlock drawable and any
            // other package shows the lock drawable.
            lockButton.setImageResource(whitelistedPackages.contains(apps.get(position).getPackageName()) ? AppResources.ResDrawables.ic_whitelist_unlock : AppResources.ResDrawables.ic_whitelist_lock);

            lockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A toggle is allowed when isPro or hasProAccess returns true. Without either,
                    // it is allowed only for the row whose package matches getCameraPackage; every
                    // other row opens the pro dialog instead.
                    if (isPro(context) || apps.get(position).getPackageName().equals(getCameraPackage(context)) || hasProAccess(context)) {// Pro
                        lockButton.startAnimation(Animations.getAnimation());
                        String message = "";
                        boolean added = false;
                        // Checks the shared list at click time, not at bind time, so a row bound
                        // before an earlier toggle still toggles the right way.
                        if (whitelistedPackages.contains(apps.get(position).getPackageName())) {
                            lockButton.setImageResource(AppResources.ResDrawables.ic_whitelist_lock);
                            message = context.getResources().getString(AppResources.ResStrings.removed_whitelist);
                            added = false;
                            if (whitelistedPackages.contains(apps.get(position).getPackageName())) {
                                whitelistedPackages.remove(whitelistedPackages.indexOf(apps.get(position).getPackageName()));
                            }
                            // When removing the last listed package, "delay" is stored as 1000.
                            if (whitelistedPackages.size() == 0)
                                objectStore.putInt("delay", 1000);
                        } else {
                            // Any addition stores "delay" as 20, whatever it held before.
                            objectStore.putInt("delay", 20);
                            lockButton.setImageResource(AppResources.ResDrawables.ic_whitelist_unlock);
                            if (!whitelistedPackages.contains(apps.get(position).getPackageName())) {
                                whitelistedPackages.add(apps.get(position).getPackageName());
                            }
                            message = context.getResources().getString(AppResources.ResStrings.added_whitelist);
                            added = true;
                        }
                        // added is true for an addition, which makes showSnackbar use the red
                        // colour and the "added" label.
                        showSnackbar(context, apps.get(position).getName() + " " + message, added);
                        // Saving on every toggle lets the static isWhitelisted see the change
                        // before onPause runs.
                        objectStore.putList("whitelisted_apps", whitelistedPackages);
                    } else
                        BaseActivity.showProDialog(context, AppResources.ResImages.ic_pro_whitelist);// Pro
                }
            });
            return convertView;
        }
    }

    private class LoadAppsTask extends AsyncTask<Void, Void, Void> {
        private ArrayList<AppEntry> otherApps = new ArrayList<AppEntry>();
        /**
         * Created with the task, so each load gets its own dialog bound to this activity.
         */
        private ProgressDialog progressDialog = new ProgressDialog(Whitelist.this);
        private boolean showProgress;
        private int whitelistedCount = 0;
        private ArrayList<String> listedPackages;

        public LoadAppsTask(boolean showProgress) {
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            // A new list on the UI thread for doInBackground to fill, so a refresh does not append
            // to the previous result, and the adapter on screen keeps its own list meanwhile.
            whitelistedApps = new ArrayList<>();
            // A copy of the stored list for doInBackground, as the row buttons change the list.
            listedPackages = new ArrayList<>(whitelistedPackages);
            progressDialog.setMessage(getResources().getString(AppResources.ResStrings.searching));
            // Cancelling the dialog with back leaves the whole screen, not just the load.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            // Touches outside the dialog are ignored, so only back can cancel it.
            progressDialog.setCanceledOnTouchOutside(false);
            if (showProgress)
                progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            final PackageManager pm = getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            // Packages in the list that are no longer installed throw NameNotFoundException and
            // are skipped, so they are not counted in the total shown on screen.
            for (String app : listedPackages) {
                try {
                    ApplicationInfo appInfo = pm.getApplicationInfo(app, PackageManager.GET_META_DATA);
                    whitelistedApps.add(new AppEntry(appInfo.loadLabel(pm).toString(), appInfo.packageName, 0, appInfo.loadIcon(pm), "", false));
                } catch (final PackageManager.NameNotFoundException ignored) {
                }
            }
            for (ApplicationInfo packageInfo : packages) {
                // Rows for the rest of the installed apps, leaving out listed packages and this
                // app's own package.
                if (!listedPackages.contains(packageInfo.packageName)) {
                    if (!packageInfo.packageName.equals(getPackageName()))
                        otherApps.add(new AppEntry(packageInfo.loadLabel(pm).toString(), packageInfo.packageName, 0, packageInfo.loadIcon(pm), "", false));
                }
            }
            // Both groups are sorted by label, ignoring case, and kept apart, so whitelisted apps
            // stay on top and the letter sections stay in alphabetical order.
            Collections.sort(whitelistedApps, new Comparator<AppEntry>() {
                @Override
                public int compare(AppEntry a, AppEntry b) {
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            Collections.sort(otherApps, new Comparator<AppEntry>() {
                @Override
                public int compare(AppEntry a, AppEntry b) {
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            whitelistedApps.addAll(otherApps);
            // Equals the number of listed packages that resolved. For example, 3 resolved and 40
            // others give 43 minus 40, which is 3.
            whitelistedCount = whitelistedApps.size() - otherApps.size();
            // The adapter is built here with the finished list and whitelisted count.
            // onPostExecute sets it on the ListView on the UI thread.
            adapter = new AppAdapter(Whitelist.this, whitelistedApps, whitelistedCount);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            listView.setEnabled(true);
            listView.setAdapter(adapter);
            // The singular app string is used only when the count is exactly 1, so 0 and counts
            // above 1 use the plural apps string.
            statusText.setText(whitelistedCount + " " + getResources().getString(whitelistedCount == 1 ? AppResources.ResStrings.app : AppResources.ResStrings.apps) + " " + getResources().getString(AppResources.ResStrings.currently_whitelisted));
            statusText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(false);
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            try {
                // Shown only when neither isPro nor hasProAccess returns true, and at most once
                // per activity instance.
                if (!isPro(Whitelist.this) && !hasProAccess(Whitelist.this) && !noticeShown) {// Pro
                    noticeShown = true;
                    new AlertDialog.Builder(Whitelist.this)
                            .setTitle(getResources().getString(AppResources.ResStrings.notice))
                            .setMessage(getResources().getString(AppResources.ResStrings.only_cam))
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            } catch (WindowManager.BadTokenException e) {
                // Showing a dialog after the activity's window is gone throws BadTokenException.
                // It is caught here so a load that finishes late does not crash.
                e.printStackTrace();
            }
        }
    }
}
