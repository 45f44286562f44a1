/*
 * Lists installed apps so the user can add them to or remove them from a stored whitelist, open a
 * per-app report, or ask the launcher to pin a shortcut. initOnCreate loads the stored list into
 * the whitelisted field and starts the Search task, which groups the installed packages off the
 * main thread into whitelisted, recommended and remaining sections and hands a
 * WhitelistMainAdapter back on the main thread. The adapter draws Item entries, filters them
 * through the toolbar SearchView and edits the shared whitelisted list in place. onPause writes
 * that list back under "whitelisted_apps" and sends a local timeout-update broadcast if anything
 * changed; the static get and contains methods read the stored copy without an instance.
 */
package com.renneza.guardproject.activity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.guardproject.CheckActivity;
import com.renneza.guardproject.R;
import com.renneza.guardproject.TinyDB;
import com.renneza.guardproject.utility.CustomDialog;
import com.renneza.guardproject.utility.Logfile;
import com.renneza.guardproject.utility.ShortcutHelper;
import com.renneza.guardproject.utility.Utility;
import com.renneza.guardproject.utility.object.App;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

/**
 * tinyDB, isCG and hasPro are not declared here, so they come from CheckActivity or its
 * supertypes; isCG changes which apps are recommended and which actions are free, and hasPro gates
 * adding, reports and shortcuts.
 */
public class ActivityWhitelist extends CheckActivity {
    //Samsung smart face
    public static final String PACKAGE_IRIS = "com.samsung.android.server.iris";
    /**
     * Search.isSystemApp exempts this package and PACKAGE_IRIS from the system-app check, so both
     * are listed even when system apps are hidden. In contains, either one also makes the face
     * unlock entry count as whitelisted.
     */
    public static final String PACKAGE_SMARTFACE = "com.samsung.android.smartface";
    public static final String PACKAGE_WHATSAPP = "com.whatsapp";
    public static final String PACKAGE_THREEMA = "ch.threema.app";

    /**
     * Working copy of the stored whitelist. It is loaded once in initOnCreate, changed only by
     * WhitelistMainAdapter.whiteList, and written back in onPause, so until a pause the stored
     * copy that get returns may lag behind it.
     */
    private ArrayList<String> whitelisted;
    /**
     * Current search text. onQueryTextChange sets it raw, and publishResults then replaces it with
     * the trimmed, lowercased form; an empty value means no search is active, and designRow picks
     * its highlighting and corner logic from it.
     */
    private String searchString = "";
    /**
     * Set by a whitelist edit or by a camera shortcut request. onPause sends the timeout update
     * only when it is set, then clears it.
     */
    private boolean changes = false;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Registered with the Context rather than with localBroadcastManager, because the
     * PendingIntent that createShortcut hands to the launcher sends a normal system broadcast.
     */
    private BroadcastReceiver callbackReceiver;

    // View
    private ProgressBar mProgressBar;
    private TextView mLoadingText;
    private RecyclerView mRecyclerView;
    /**
     * Null until Search finishes. While it is null the search action is hidden, so the query
     * listeners can call mAdapter.getFilter() without a null check.
     */
    private WhitelistMainAdapter mAdapter;

    // Toolbar
    private SearchView mSearchView;
    /**
     * Null until onCreateOptionsMenu runs; until then hideOption and showOption do nothing.
     */
    private Menu mMenu;

    /**
     * Sorted list of installed apps, shared by every instance of this screen. Search queries and
     * sorts it only while it is null; later runs reuse the cached list as it is.
     */
    public static List<ApplicationInfo> installedPackages;
    /**
     * Package names shown in the recommended section when they are not already whitelisted.
     * initOnCreate appends more names, depending on isCG.
     */
    private static final ArrayList<String> recommended = new ArrayList<>(
            Arrays.asList("com.skype.raider", "com.whatsapp", "org.thoughtcrime.securesms", "ch.threema.app", "org.telegram.messenger",
                    "com.sec.android.app.camera", "com.android.camera"));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whitelist);
        Utility.ToolbarUtility.setup(this, getString(R.string.sidebar_menu_title_whitelist));

        // Must run after setContentView, because it looks up views by id in that layout.
        initOnCreate();
    }

    private void initOnCreate() {
        mProgressBar = findViewById(R.id.mProgressBar);
        mLoadingText = findViewById(R.id.mLoadingText);
        mRecyclerView = findViewById(R.id.mRecyclerView);

        // Prepare RecyclerView
        mRecyclerView.setHasFixedSize(true);
        // Without an item animator, the notifyDataSetChanged that follows each filter swaps the
        // rows instantly instead of animating them.
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Fires when a broadcast with the home widget callback action arrives, such as the success
        // callback that createShortcut passes to requestPinShortcut.
        callbackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The hint_shortcut flag is cleared before anything else, so the trip to the home
                // screen happens at most once. The home screen shows the new shortcut, and after
                // 2000 ms this screen is started again.
                if (tinyDB.getBoolean("hint_shortcut", true)) {
                    tinyDB.putBoolean("hint_shortcut", false);
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);

                    // onReceive runs on the main thread, so this Handler is tied to the main
                    // looper and the delayed start of this screen runs there too.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(ActivityWhitelist.this, ActivityWhitelist.class));
                        }
                    }, 2000);
                }
            }
        };
        registerReceiver(callbackReceiver, new IntentFilter(Utility.IntentFilter.homeWidgetCallback(this)));

        // Loaded before Search starts, because doInBackground reads whitelisted to mark apps that
        // are already whitelisted.
        whitelisted = get(this);

        // Both branches add the package that Utility.getStandardCameraPackageName returns; the
        // isCG branch also adds the face unlock entry and one more app.
        if (isCG) {
            recommended.add("com.snapchat.android");
            recommended.add("com.device.faceunlock");
            recommended.add(Utility.getStandardCameraPackageName(this));
        } else {
            recommended.add("com.sec.android.app.voicenote");
            recommended.add(Utility.getStandardCameraPackageName(this));
        }

        // The hint is visible only while usage-stats access is missing, and tapping it opens
        // ActivityDeepDetective.
        findViewById(R.id.mHint).setVisibility(Utility.AppPermission.hasUsageStats(this) ? View.GONE : View.VISIBLE);
        findViewById(R.id.mHint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ActivityWhitelist.this.getContext(), ActivityDeepDetective.class));
            }
        });

        // Connect elastic over scrolling to recyclerview
        OverScrollDecoratorHelper.setUpOverScroll(mRecyclerView, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);

        // Generate list of apps
        mSearch = new Search();
        // The task is kept in mSearch so that finish and onDestroy can cancel it.
        mSearch.execute();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open search field first and restores the toolbar home arrow; only when
        // search is already closed does it leave the screen.
        if (!mSearchView.isIconified()) {
            mSearchView.onActionViewCollapsed();
            showToolbarHome(true);
        } else {
            super.onBackPressed();
            // The overridden finish below also cancels a Search task that is still running.
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list is written on every pause, with or without edits. "delay" is stored as 800 when
        // the list is empty and as 50 otherwise.
        tinyDB.putListString("whitelisted_apps", whitelisted);
        if (whitelisted.isEmpty()) {
            tinyDB.putInt("delay", 800);
        } else {
            tinyDB.putInt("delay", 50);
        }

        if (changes) {
            changes = false;
            // The flag is cleared before the broadcast is sent, so a later pause without edits
            // sends nothing. The broadcast goes through LocalBroadcastManager and stays inside
            // this app's process.
            localBroadcastManager.sendBroadcast(new Intent(Utility.IntentFilter.updateTimeout(this)));
        }
    }

    private Search mSearch;

    @Override
    public void finish() {
        super.finish();
        // cancel(true) makes isCancelled true; doInBackground then leaves its loop and returns
        // null at the next check, and AsyncTask calls onCancelled instead of onPostExecute.
        if (mSearch != null) mSearch.cancel(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also when the system destroys this screen without finish, as on a rotation.
        if (mSearch != null) mSearch.cancel(true);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is ignored.
        try {
            unregisterReceiver(callbackReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_whitelist, menu);
        initSearchView(menu);
        mMenu = menu;
        // Search can finish before or after the menu exists. If it is still running, the action is
        // hidden here and onPostExecute shows it again; if it has already finished, mAdapter is
        // set and the action stays visible.
        if (mAdapter == null) hideOption(R.id.action_search);
        return true;
    }

    private void initSearchView(Menu menu) {
        // Looks up the SearchView by the action id from menu_whitelist, then styles it and wires
        // its listeners, all before mMenu is stored.
        mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        // The edit text inside the appcompat SearchView is recolored: white text and a white24
        // hint.
        EditText txtSearch = mSearchView.findViewById(androidx.appcompat.R.id.search_src_text);
        txtSearch.setTextColor(getResources().getColor(android.R.color.white));
        txtSearch.setHintTextColor(getResources().getColor(R.color.white24));

        // An unlimited maximum width lets the expanded field take the whole toolbar.
        mSearchView.setMaxWidth(Integer.MAX_VALUE);
        mSearchView.setQueryHint(getString(R.string.search_hint) + "...");
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                showToolbarHome(true);
                return false;
            }
        });
        // Opening search hides the home and up arrow; closing, back, or losing focus with an empty
        // query brings it back through showToolbarHome(true).
        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToolbarHome(false);
            }
        });
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus with an empty query collapses the field; a non-empty query stays
                // open, so the list stays filtered.
                if (!hasFocus && mSearchView.getQuery().toString().isEmpty()) {
                    mSearchView.onActionViewCollapsed();
                    showToolbarHome(true);
                }
            }
        });
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // onQueryTextChange has usually filtered this text already, so submit filters only
                // when it differs from the last value. Clearing focus happens either way.
                if (!searchString.equals(s)) {
                    searchString = s;
                    mAdapter.getFilter().filter(s);
                }
                mSearchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Every keystroke filters again. Filter requests run in order on the filter's
                // worker, so the last text typed decides the list that is shown.
                searchString = s;
                mAdapter.getFilter().filter(s);
                return true;
            }
        });
    }

    /**
     * The home arrow is shown only while search is closed.
     */
    private void showToolbarHome(boolean show) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(show);
            actionBar.setDisplayHomeAsUpEnabled(show);
        }
    }

    /**
     * mMenu.findItem must find the id in menu_whitelist; hideOption and showOption are called only
     * with R.id.action_search.
     */
    private void hideOption(int id) {
        if (mMenu != null) {
            mMenu.findItem(id).setVisible(false);
        }
    }

    private void showOption(int id) {
        if (mMenu != null) {
            mMenu.findItem(id).setVisible(true);
        }
    }

    /**
     * Reads storage on every call, so it misses edits in the whitelisted field that onPause has
     * not yet written.
     */
    public static ArrayList<String> get(Context context) {
        return new TinyDB(context).getListString("whitelisted_apps");
    }

    public static boolean contains(Context context, String packageName) {
        return contains(context, packageName, false);
    }

    /**
     * With simple set, only an exact match counts. Example: if the stored list holds only
     * PACKAGE_IRIS, contains(context, "com.device.faceunlock") returns true, while the call with
     * simple=true returns false. Search uses simple=true so that the face unlock row shows as
     * whitelisted only when it was added itself.
     */
    public static boolean contains(Context context, String packageName, boolean simple) {
        ArrayList<String> list = get(context);
        if (list.contains(packageName)) {
            return true;
        } else {
            // The face unlock entry counts as whitelisted when any related package is whitelisted
            return !simple &&
                    packageName.equals("com.device.faceunlock") &&
                    (list.contains(PACKAGE_IRIS) || list.contains(Utility.getStandardCameraPackageName(context)) || list.contains(PACKAGE_SMARTFACE) ||
                            list.contains("com.avast.android.mobilesecurity") || list.contains("com.oneplus.faceunlock"));
        }
    }

    /**
     * Reads the stored copy, not the whitelisted field of an open screen.
     */
    public static boolean isEmpty(Context context) {
        return get(context).isEmpty();
    }

    /**
     * Lets Search, the adapter and the anonymous listeners pass the activity as a Context.
     */
    private Context getContext() {
        return this;
    }

    /**
     * onPreExecute shows the loading views, doInBackground builds the whole Item list and the
     * adapter, onProgressUpdate shows the percentage text, and onPostExecute installs the adapter
     * and hides the loading views. Cancelling stops the build at the next isCancelled check.
     */
    private class Search extends AsyncTask<Void, String, WhitelistMainAdapter> {
        /**
         * Final order: the optional help description, the whitelisted header and rows, the
         * recommended header and rows, then the installed header and the remaining rows. The three
         * group lists are only staging areas that are merged into it.
         */
        private ArrayList<Item> allItems = new ArrayList<>();
        private ArrayList<Item> allApps = new ArrayList<>();
        private ArrayList<Item> recommendedApps = new ArrayList<>();
        private ArrayList<Item> whitelistedApps = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mLoadingText.setText(getString(R.string.preparing_apps));
            mLoadingText.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected WhitelistMainAdapter doInBackground(Void... voids) {
            // The system-app setting filters only the last section; whitelisted and recommended
            // apps are listed even when they are system apps.
            boolean showSystemApps = Settings.isWhitelistWithSystemApp(getContext());

            // Only the first run queries and sorts by display name; later runs reuse the static
            // cache.
            if (installedPackages == null) {
                installedPackages = Utility.getInstalledPackages(ActivityWhitelist.this, PackageManager.GET_META_DATA);
                Collections.sort(installedPackages, new ApplicationInfo.DisplayNameComparator(getPackageManager()));
            }

            // A null result becomes an empty list, so the loop below runs zero times instead of
            // throwing.
            if (installedPackages == null) {
                installedPackages = new ArrayList<>();
            }

            int i = 0;
            for (ApplicationInfo packageInfo : installedPackages) {
                if (isCancelled()) break;

                // This app's own package is skipped before the counter is incremented, so it is
                // never listed.
                if (packageInfo.packageName.equals(getPackageName())) continue;

                try {
                    // An app whose App construction throws is silently left out of every section,
                    // but it still counts toward the progress.
                    App app = new App(getContext(), packageInfo, whitelisted.contains(packageInfo.packageName), recommended.contains(packageInfo.packageName));
                    if (app.isWhitelisted()) {
                        whitelistedApps.add(Item.createRow(app));
                    } else if (app.isRecommended()) {
                        recommendedApps.add(Item.createRow(app));
                    } else {
                        if (!isSystemApp(packageInfo) || showSystemApps) {
                            allApps.add(Item.createRow(app));
                        }
                    }
                } catch (Exception ignored) {
                }

                i++;
                // The cast to double avoids integer division, which would give 0 until the last
                // app. Example: i=3 of 8 packages gives 3/8*100 = 37.5, rounded to 38, shown as
                // "38%".
                long percentage = Math.round((double) i / installedPackages.size() * 100);
                publishProgress(String.format(Locale.getDefault(), getString(R.string.whitelist_loadingApps), percentage + "%"));
            }
            // break only leaves the loop; returning null here ends the build, and AsyncTask then
            // calls onCancelled instead of onPostExecute, so the null never reaches the
            // RecyclerView.
            if (isCancelled()) return null;

            // The face unlock entry is not an installed package, so it is built by hand with an
            // icon resource. It is added after the sorted loop, which puts it at the end of its
            // section.
            if (isCG) {
                if (contains(getContext(), "com.device.faceunlock", true)) {
                    whitelistedApps.add(Item.createRow(new App(getString(R.string.whitelist_app_faceUnlock_title),
                            "com.device.faceunlock", ContextCompat.getDrawable(getContext(), R.mipmap.ic_face_unlock), true, true)));
                } else {
                    recommendedApps.add(Item.createRow(new App(getString(R.string.whitelist_app_faceUnlock_title),
                            "com.device.faceunlock", ContextCompat.getDrawable(getContext(), R.mipmap.ic_face_unlock), false, true)));
                }
            }
            if (isCancelled()) return null;

            // The %s in the help text is filled only from Android O on, where shortcuts exist.
            // Example: a text "A.%s" becomes "A." below O, and on O becomes "A. %s" and then "A.
            // B", where B is help_whitelist_extend. Index 0 makes the description the first item.
            if(tinyDB.getBoolean("help_whitelist", true)) {
                String description = !getString(R.string.help_desc_whitelist).contains("%s") || Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? getString(R.string.help_desc_whitelist).replace("%s", "") :
                        String.format(getString(R.string.help_desc_whitelist).replace("%s", " %s"), getString(R.string.help_whitelist_extend));
                allItems.add(0, Item.createDesc(getString(R.string.sidebar_menu_title_whitelist), description));
            }
            if (isCancelled()) return null;

            // The first-row and only-row flags are set before the header is inserted at index 0,
            // so they land on the row. The item marked last is the section's final row. Example:
            // three rows give header, row0 (first), row1, row2 (last).
            if (!whitelistedApps.isEmpty()) {
                whitelistedApps.get(0).first = true;
                whitelistedApps.get(0).only = whitelistedApps.size() == 1;
                whitelistedApps.add(0, Item.createHeader(getString(R.string.whitelist_header_whitelistedApps)));
                allItems.addAll(whitelistedApps);
                allItems.get(allItems.size() - 1).last = true;
            }
            if (isCancelled()) return null;

            if(!recommendedApps.isEmpty()) {
                recommendedApps.get(0).first = true;
                recommendedApps.get(0).only = recommendedApps.size() == 1;
                recommendedApps.add(0, Item.createHeader(getString(R.string.recommended_apps)));
                allItems.addAll(recommendedApps);
                allItems.get(allItems.size() - 1).last = true;
            }
            if (isCancelled()) return null;

            // The installed header is added even when allApps is empty; in that case the header
            // itself is marked last, which has no effect because designRow reads the flags only on
            // rows. Any exception in these steps is ignored.
            if (!allApps.isEmpty()) {
                allApps.get(0).first = true;
                allApps.get(0).only = allApps.size() == 1;
            }
            try {
                allItems.add(Item.createHeader(getString(R.string.whitelist_header_installedApps)));
                allItems.addAll(allApps);
                allItems.get(allItems.size() - 1).last = true;
            } catch (Exception ignored) {
            }

            // Only the staging lists are emptied; their items are still held by allItems.
            whitelistedApps.clear();
            recommendedApps.clear();
            allApps.clear();

            return new WhitelistMainAdapter(getContext(), allItems);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // values[0] is the formatted loading text from publishProgress.
            mLoadingText.setText(values[0]);
        }

        @Override
        protected void onPostExecute(WhitelistMainAdapter adapter) {
            super.onPostExecute(adapter);
            // Reached only for a task that was not cancelled, so adapter is not null here.
            mAdapter = adapter;
            showOption(R.id.action_search);

            mRecyclerView.setAdapter(mAdapter);
            mLoadingText.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
        }

        private boolean isSystemApp(ApplicationInfo applicationInfo) {
            // Marks these two packages as not being system apps, so they stay visible when system
            // apps are hidden.
            if(applicationInfo.packageName.equals(PACKAGE_IRIS) || applicationInfo.packageName.equals(PACKAGE_SMARTFACE)) {
                return false;
            } else return com.renneza.deepdetective.Utility.PackageUtils.isSystemApp(getPackageManager(), applicationInfo);
        }
    }

    /**
     * With isCG, the face unlock entry opens an explanation dialog; any other app opens
     * ActivityAppDisplay with hasPro and only a toast without it.
     */
    private void showReportFor(String packageName) {
        if (isCG && packageName.equals("com.device.faceunlock")) {
            new CustomDialog(this)
                    .setTitle(getString(R.string.whitelist_app_faceUnlock_title))
                    .setMessage(getString(R.string.whitelist_app_faceUnlock_desc))
                    .setNegativeButton(R.string.close, null)
                    .show();
        } else if (hasPro) {
            Intent intent = new Intent(this, ActivityAppDisplay.class);
            intent.putExtra("package", packageName);
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.only_pro), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * filteredItems starts as the same list object as allItems. The filter replaces it with a new
     * list for a non-empty query and points it back at allItems for an empty one, and all
     * positions refer to filteredItems.
     */
    private class WhitelistMainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
        private Context context;
        private LayoutInflater mInflater;
        private ArrayList<Item> allItems;
        private ArrayList<Item> filteredItems;
        private Filter filter;

        /**
         * Margins in pixels: 13 dp on both sides, and 50 dp below only the last item in the
         * adapter.
         */
        private int side;
        private int bottom;
        private float elevation;

        private WhitelistMainAdapter(Context context, ArrayList<Item> allItems) {
            this.context = context;
            this.allItems = allItems;
            this.filteredItems = allItems;
            this.mInflater = LayoutInflater.from(context);
            side = Utility.dpToInt(context, 13);
            bottom = Utility.dpToInt(context, 50);
            elevation = context.getResources().getDimension(R.dimen.card_elevation);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // viewType is one of the ints from Item.Type.toInt, returned by getItemViewType.
            switch (viewType) {
                case Item.ID_SECTION:
                    return new HeaderViewHolder(mInflater.inflate(R.layout.adapter_whitelist_header, viewGroup, false));
                case Item.ID_DESC:
                    return new DescViewHolder(mInflater.inflate(R.layout.fragment_description, viewGroup, false));
                case Item.ID_ROW:
                    return new RowViewHolder(mInflater.inflate(R.layout.adapter_whitelist_row, viewGroup, false));
                default:
                    // Only the three Item.Type values are produced, so this is reached only if a
                    // new type is added without a layout.
                    throw new IllegalArgumentException("Invalid ViewType");
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Item item = filteredItems.get(position);

            int viewType = getItemViewType(position);
            switch (viewType) {
                case Item.ID_SECTION:
                    HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

                    headerViewHolder.title.setText(item.getTitle());
                    break;
                case Item.ID_DESC:
                    DescViewHolder desc = (DescViewHolder) holder;

                    desc.hintTitle.setText(item.getTitle());
                    desc.hintDescription.setText(item.getDesc());

                    // Closing the hint stores help_whitelist=false, so later Search runs leave the
                    // description out. Here the view only collapses; the item stays in allItems.
                    desc.hintClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            tinyDB.putBoolean("help_whitelist", false);
                            Utility.AnimUtility.collapse(desc.itemView);
                        }
                    });
                    break;
                case Item.ID_ROW:
                    RowViewHolder rowViewHolder = (RowViewHolder) holder;
                    designRow(item, rowViewHolder);
                    break;
            }
        }

        private void designRow(Item item, RowViewHolder holder) {
            final App app = item.getApp();

            // Package name
            final String packageName = app.getPackageName();
            SpannableString packageNameString = new SpannableString(packageName);
            // Only the first occurrence is highlighted. The indexes come from the lowercased text
            // and are applied to the original string.
            if (!searchString.isEmpty() && packageName.toLowerCase().contains(searchString)) {
                // Example: package "com.Example.app" with search "example" finds index 4 in the
                // lowercased text, and the span 4 to 11 colors "Example" in the original.
                int start = packageName.toLowerCase().indexOf(searchString);
                packageNameString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent)), start,
                        start + searchString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Label
            final String label = app.getLabel();
            SpannableString labelString = new SpannableString(label);
            if (!searchString.isEmpty() && label.toLowerCase().contains(searchString)) {
                int start = label.toLowerCase().indexOf(searchString);
                labelString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent)),
                        start, start + searchString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            holder.icon.setImageDrawable(app.getIcon());
            holder.title.setText(labelString);
            holder.subtitle.setText(packageNameString);
            // A whitelisted app shows the unlock icon in red; an app that is not whitelisted shows
            // the lock icon in green. whiteList changes the same view the same way after a toggle.
            holder.lock.setImageResource(app.isWhitelisted() ? R.mipmap.ic_whitelist_unlock : R.mipmap.ic_whitelist_lock);
            holder.lock.setColorFilter(ContextCompat.getColor(context, app.isWhitelisted() ? R.color.accentRed :
                    R.color.accentGreen), android.graphics.PorterDuff.Mode.SRC_IN);

            // Round top & bottom corner
            if (searchString.isEmpty()) {
                // Without a search, the first, last and only flags set by Search decide the shape.
                // Example: in a section of three rows, the first gets item_top, the second
                // item_middle and the third item_bottom.
                if (item.isOnly()) {
                    holder.itemView.setBackgroundResource(R.drawable.item_top_bottom);
                } else {
                    holder.itemView.setBackgroundResource(item.isFirst() ? R.drawable.item_top : (item.isLast() ? R.drawable.item_bottom : R.drawable.item_middle));
                    holder.divider.setVisibility(item.isLast() ? View.INVISIBLE : View.VISIBLE);
                }
            } else {
                // While searching, position 0 holds the "apps found" header, so results start at
                // 1. A count of 2 means exactly one result, which gets both corners rounded.
                // Example: 4 results give a count of 5: position 1 top, positions 2 and 3 middle,
                // position 4 bottom.
                if (getItemCount() == 2) {
                    holder.itemView.setBackgroundResource(R.drawable.item_top_bottom);
                    holder.divider.setVisibility(holder.getAdapterPosition() == (getItemCount() - 1) ? View.INVISIBLE : View.VISIBLE);
                } else {
                    holder.itemView.setBackgroundResource(holder.getAdapterPosition() == 1 ? R.drawable.item_top :
                            (holder.getAdapterPosition() == (getItemCount() - 1) ? R.drawable.item_bottom : R.drawable.item_middle));
                    holder.divider.setVisibility(holder.getAdapterPosition() == (getItemCount() - 1) ? View.INVISIBLE : View.VISIBLE);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) holder.itemView.setElevation(elevation);
            // This is the final divider decision and replaces those set above: the divider is
            // hidden on a section's last row, and also on the last result while searching.
            holder.divider.setVisibility(item.isLast() || (!searchString.isEmpty() && holder.getAdapterPosition() == (getItemCount() - 1))
                    ? View.INVISIBLE : View.VISIBLE);
            // Only the final adapter position gets the extra bottom margin; every other row gets
            // none.
            setBottomMargin(holder.itemView, holder.getAdapterPosition() < getItemCount() - 1 ? 0 : bottom);

            // The face unlock entry shows an info icon instead of the report icon. Without hasPro
            // the button is dimmed to 0.3 but still clickable, and showReportFor handles that
            // case.
            holder.report.setImageResource(app.getPackageName().equals("com.device.faceunlock") ? R.drawable.vector_info : R.drawable.vector_report);
            holder.report.setAlpha(hasPro ? Utility.getLongAttribute(context, R.attr.alphaSecondary) : 0.3f);
            holder.report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showReportFor(app.getPackageName());
                }
            });
            holder.lock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // app and holder are captured when the row is bound; whiteList updates both in
                    // place and does not rebind the row.
                    whiteList(app, holder);
                }
            });
            // Pinned shortcuts need Android O, and the face unlock entry has no package to launch,
            // so the button is hidden in both cases.
            holder.shortcut.setVisibility(Build.VERSION.SDK_INT < Build.VERSION_CODES.O || app.getPackageName().equals("com.device.faceunlock") ?
                    View.GONE : View.VISIBLE);
            holder.shortcut.setAlpha(Utility.getLongAttribute(context, R.attr.alphaSecondary));
            holder.shortcut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The bitmap comes from the drawable currently shown in the row, which is the
                    // app icon set above.
                    createShortcut(label, packageName, Utility.getBitmapFromDrawable(holder.icon.getDrawable()));
                }
            });
        }

        private void whiteList(App app, RowViewHolder holder) {
            // Removal has no hasPro check. Adding needs hasPro, unless isCG is set and the app is
            // the standard camera, or the app is the face unlock entry.
            if (app.isWhitelisted()) {
                if (whitelisted.remove(app.getPackageName())) {
                    changes = true;
                    // With isCG, cam_whitelisted mirrors whether the standard camera is in the
                    // list.
                    if (isCG && app.getPackageName().equals(Utility.getStandardCameraPackageName(context))) {
                        tinyDB.putBoolean("cam_whitelisted", false);
                    }

                    app.setWhitelisted(false);
                    holder.lock.setImageResource(R.mipmap.ic_whitelist_lock);
                    holder.lock.setColorFilter(ContextCompat.getColor(context, R.color.accentGreen), android.graphics.PorterDuff.Mode.SRC_IN);
                    holder.lock.startAnimation(Utility.AnimUtility.lockRotation());

                    Toast.makeText(context, String.format(Locale.getDefault(), getString(R.string.whitelist_toast_removed),
                            app.getLabel()), Toast.LENGTH_LONG).show();
                    Logfile.write(context, String.format(Locale.getDefault(), getString(R.string.whitelist_toast_removed),
                            app.getLabel()));
                } else {
                    Toast.makeText(context, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                }
            } else if (hasPro || (isCG && app.getPackageName().equals(Utility.getStandardCameraPackageName(context))) ||
                    app.getPackageName().equals("com.device.faceunlock")) {
                if (whitelisted.add(app.getPackageName())) {
                    changes = true;
                    if (isCG && app.getPackageName().equals(Utility.getStandardCameraPackageName(context))) {
                        tinyDB.putBoolean("cam_whitelisted", true);
                    }

                    app.setWhitelisted(true);
                    holder.lock.setImageResource(R.mipmap.ic_whitelist_unlock);
                    holder.lock.setColorFilter(ContextCompat.getColor(context, R.color.accentRed), android.graphics.PorterDuff.Mode.SRC_IN);
                    holder.lock.startAnimation(Utility.AnimUtility.lockRotation());

                    Toast.makeText(context, String.format(Locale.getDefault(), getString(R.string.whitelist_toast_added),
                            app.getLabel()), Toast.LENGTH_LONG).show();
                    Logfile.write(context, String.format(Locale.getDefault(), getString(R.string.whitelist_toast_added),
                            app.getLabel()));

                } else {
                    Toast.makeText(context, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                }
            } else if (isCG) {
                new CustomDialog(context)
                        .setTitle(getString(R.string.whitelist_dialog_title))
                        .setMessage(getString(R.string.whitelist_dialog_desc))
                        .setPositiveButton(R.string.dialog_inapp_action_upgrade, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                startActivity(new Intent(context, ActivityInApp.class));
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            } else {
                Toast.makeText(context, getString(R.string.only_pro), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Below Android O nothing happens; the shortcut button is hidden there anyway. Every
         * Exception and Error thrown while building or requesting the shortcut ends in an error
         * toast.
         */
        private void createShortcut(String label, String packageName, Bitmap icon) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (hasPro || (isCG && packageName.equals(Utility.getStandardCameraPackageName(context)))) {
                        Intent intent = new Intent(Intent.ACTION_MAIN, Uri.EMPTY, context, ShortcutHelper.class)
                                .setAction(Intent.ACTION_CREATE_SHORTCUT)
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                .putExtra("package_name", packageName);

                        // The package name is used as the shortcut id, so the pinned-shortcut
                        // check below finds an earlier shortcut for the same app.
                        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, packageName);
                        builder.setShortLabel(label);
                        builder.setLongLabel(label);
                        builder.setIcon(Icon.createWithBitmap(icon));
                        builder.setIntent(intent);
                        ShortcutInfo shortcutInfo = builder.build();

                        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                        boolean add = true;
                        for (ShortcutInfo tmp : shortcutManager.getPinnedShortcuts()) {
                            if (tmp.getId().equals(shortcutInfo.getId())) {
                                add = false;
                                break;
                            }
                        }
                        if (add) {
                            // Requesting a standard-camera shortcut under isCG also sets changes,
                            // so onPause sends the timeout update.
                            if (isCG && packageName.equals(Utility.getStandardCameraPackageName(context))) {
                                changes = true;
                            }
                            Intent pinnedShortcutCallbackIntent = new Intent(Utility.IntentFilter.homeWidgetCallback(context));
                            PendingIntent successCallback = PendingIntent.getBroadcast(context, 0, pinnedShortcutCallbackIntent, 0);
                            // The success callback is passed only while hint_shortcut is still
                            // true, so callbackReceiver takes the user to the home screen once.
                            shortcutManager.requestPinShortcut(shortcutInfo, tinyDB.getBoolean("hint_shortcut", true) ? successCallback.getIntentSender() : null);
                        } else {
                            Toast.makeText(context, String.format(getString(R.string.widget_exists), label), Toast.LENGTH_SHORT).show();
                        }
                    } else if (isCG) {
                        new CustomDialog(context)
                                .setTitle(getString(R.string.whitelist_dialog_title))
                                .setMessage(getString(R.string.shortcut_dialog_desc))
                                .setPositiveButton(R.string.dialog_inapp_action_upgrade, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        startActivity(new Intent(context, ActivityInApp.class));
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                    } else {
                        Toast.makeText(context, getString(R.string.only_pro), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                Toast.makeText(context, context.getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
            } catch (Error e) {
                Toast.makeText(context, context.getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * New LinearLayout parameters are set on every bind: full width, wrapped height, side
         * margins, and the given bottom margin.
         */
        private void setBottomMargin(View view, int bottomMargin) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(side, 0, side, bottomMargin);
            view.setLayoutParams(params);
        }

        @Override
        public int getItemCount() {
            return filteredItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The value is looked up from filteredItems, so it matches the list that getItemCount
            // counts.
            return filteredItems.get(position).getType().toInt();
        }

        @Override
        public Filter getFilter() {
            // One filter for the adapter: its single worker drops a pending query for a newer one
            // and publishes the results in order.
            if (filter == null) filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // The constraint is trimmed and lowercased, and publishResults stores it in
                    // searchString, which designRow uses for highlighting. Because it is lowercased
                    // here, the highlight code compares it against lowercased labels and package
                    // names.
                    String query = constraint.toString().trim().toLowerCase();
                    ArrayList<Item> itemsList;
                    if (query.isEmpty()) {
                        itemsList = allItems;
                    } else {
                        itemsList = new ArrayList<>();

                        // Only rows are matched; the headers and the description are dropped from
                        // a filtered list.
                        for (Item item : allItems) {
                            if (item.isRow()) {
                                if (item.getApp().getLabel().toLowerCase().contains(query) ||
                                        item.getApp().getPackageName().toLowerCase().contains(query)) {
                                    itemsList.add(item);
                                }
                            }
                        }
                        // Example: 3 matches produce a header built with the count 3, then the 3
                        // rows, 4 items in all. With no match the list stays empty and has no
                        // header.
                        if (!itemsList.isEmpty()) {
                            itemsList.add(0, Item.createHeader(String.format(Locale.getDefault(),
                                    getString(R.string.whitelist_header_appsFound), itemsList.size())));
                        }
                    }

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = itemsList;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // publishResults runs on the main thread; values always holds the ArrayList
                    // built in performFiltering.
                    filteredItems = (ArrayList<Item>) results.values;
                    searchString = constraint.toString().trim().toLowerCase();
                    notifyDataSetChanged();
                }
            };
            return filter;
        }

        /**
         * Holds the section title view.
         */
        private class HeaderViewHolder extends RecyclerView.ViewHolder {
            private TextView title;

            private HeaderViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.title);
            }
        }

        private class DescViewHolder extends RecyclerView.ViewHolder {
            private TextView hintTitle;
            private ImageView hintClose;
            private TextView hintDescription;

            private DescViewHolder(View itemView) {
                super(itemView);
                hintTitle = itemView.findViewById(R.id.title);
                hintClose = itemView.findViewById(R.id.hintClose);
                hintDescription = itemView.findViewById(R.id.description);

                // Each new description holder inflates the extra whitelist help view and adds it
                // to its views container. The shortcut part is shown only from Android O on.
                View view = mInflater.inflate(R.layout.fragment_description_whitelist, null);
                view.findViewById(R.id.desc_shortcut).setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? View.VISIBLE : View.GONE);
                LinearLayout views = itemView.findViewById(R.id.views);
                views.setVisibility(View.VISIBLE);
                views.addView(view);
            }
        }

        /**
         * Holds the views that designRow fills and the three buttons: lock, report and shortcut.
         */
        private class RowViewHolder extends RecyclerView.ViewHolder {
            private ImageView icon;
            private TextView title;
            private TextView subtitle;
            private ImageView lock;
            private AppCompatImageView report;
            private AppCompatImageView shortcut;
            private View divider;

            private RowViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.icon);
                title = itemView.findViewById(R.id.title);
                subtitle = itemView.findViewById(R.id.subtitle);
                lock = itemView.findViewById(R.id.lock);
                report = itemView.findViewById(R.id.report);
                shortcut = itemView.findViewById(R.id.shortcut);
                divider = itemView.findViewById(R.id.divider);
            }
        }
    }

    /**
     * One list entry: a section header, a row for one App, or the help description. first, only
     * and last are set by Search on rows and used only by designRow when no search is active.
     */
    private static class Item {
        private static final int ID_SECTION = 0;
        private static final int ID_ROW = 1;
        /**
         * These values are returned as RecyclerView view types by way of Type.toInt.
         */
        private static final int ID_DESC = 3;

        private Type type;
        private String title;
        private String desc;
        private App app;

        private boolean first = false;
        private boolean only = false;
        private boolean last = false;

        private static Item createDesc(String title, String desc) {
            Item item = new Item();
            item.type = Type.Desc;
            item.title = title;
            item.desc = desc;
            return item;
        }

        private static Item createHeader(String title) {
            Item item = new Item();
            item.type = Type.Section;
            item.title = title;
            return item;
        }

        private static Item createRow(App app) {
            Item item = new Item();
            item.type = Type.Row;
            item.app = app;
            return item;
        }

        private Type getType() {
            return type;
        }

        private App getApp() {
            return app;
        }

        private String getTitle() {
            return title;
        }

        private String getDesc() {
            return desc;
        }

        private boolean isRow() {
            return type == Type.Row;
        }

        private boolean isFirst() {
            return first;
        }

        public boolean isOnly() {
            return only;
        }

        private boolean isLast() {
            return last;
        }

        /**
         * Maps each kind to its view type int, so onCreateViewHolder can switch on the int
         * constants.
         */
        private enum Type {
            Section(ID_SECTION),
            Row(ID_ROW),
            Desc(ID_DESC);

            private final int id;

            Type(int id) {
                this.id = id;
            }

            public int toInt() {
                return id;
            }
        }
    }
}
