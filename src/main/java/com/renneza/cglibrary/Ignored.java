/*
 * Shows two lists of ignored package names, one for today and one for always, each read from
 * BlockHistory every time the screen resumes, with a count heading above each list. Each row
 * resolves the package's icon and label through the shared PackageManager. Tapping a row's cross
 * removes the package from BlockHistory and from the adapter's list, then refreshTitles resizes
 * both lists and rewrites both counts. A package that no longer resolves is removed from
 * BlockHistory while its row is built, and leaves the on-screen list in a later posted step.
 * initViews must run before loadAdapters, because the adapters use the fields it fills, including
 * packageManager.
 */
package com.renneza.cglibrary;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class Ignored extends BaseActivity {
    private TextView todayTitle, alwaysTitle;
    private ListView todayList, alwaysList;
    /**
     * Filled once in initViews and read by every IgnoredAppAdapter row to look up icons and
     * labels.
     */
    private PackageManager packageManager;
    private ScrollView scrollView;

    private void initViews() {
        todayTitle = (TextView) findViewById(AppResources.ResIds.title_ignore_today);
        alwaysTitle = (TextView) findViewById(AppResources.ResIds.title_ignore_always);
        todayList = (ListView) findViewById(AppResources.ResIds.ignore_today);
        alwaysList = (ListView) findViewById(AppResources.ResIds.ignore_always);
        scrollView = (ScrollView) findViewById(AppResources.ResIds.scrollView);
        packageManager = getPackageManager();
    }

    /**
     * Called from onResume, so each return to the screen builds fresh adapters from the current
     * BlockHistory contents instead of keeping stale rows.
     */
    private void loadAdapters() {
        todayList.setAdapter(new IgnoredAppAdapter(this, BlockHistory.getIgnoredToday(this), IgnoreType.Today));
        alwaysList.setAdapter(new IgnoredAppAdapter(this, BlockHistory.getIgnoredAlways(this), IgnoreType.Always));
        // Returns the outer ScrollView to its top after both lists are replaced.
        scrollView.fullScroll(ScrollView.FOCUS_UP);
        refreshTitles();
    }

    /**
     * Both sizing and counting read the live adapters, so this is rerun after every removal to
     * keep headings and heights in step with the rows.
     */
    private void refreshTitles() {
        setListHeight(todayList);
        setListHeight(alwaysList);

        todayTitle.setText(todayList.getAdapter().getCount() + " " + getResources().getString(AppResources.ResStrings.ignored_today));
        alwaysTitle.setText(alwaysList.getAdapter().getCount() + " " + getResources().getString(AppResources.ResStrings.ignored_always));
    }

    /**
     * Sets an explicit height so the whole list is laid out at once: a padding-free list with 3
     * rows gets 3 × 60dp + 2 × 5dp = 190dp, converted to pixels by dpToPx. With zero rows the gap
     * term is negative and subtracts one 5dp gap from the padding.
     */
    public void setListHeight(ListView listView) {
        IgnoredAppAdapter adapter = (IgnoredAppAdapter) listView.getAdapter();
        // Returns before resizing if the adapter has not been set yet.
        if (adapter == null) {
            return;
        }
        int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
        for (int i = 0; i < adapter.getCount(); i++) {
            totalHeight += dpToPx(this, 60);
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (dpToPx(this, 5) * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Tells a row's delete action which BlockHistory list to remove from.
     */
    private enum IgnoreType {
        Today,
        Always
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.ResLayouts.layout_ignored);
        initViews();

        findViewById(AppResources.ResIds.b_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Ignored.this.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here instead of in onCreate picks up ignore changes made while this screen was
        // in the background.
        loadAdapters();
    }

    /**
     * Works on the list it was given: the delete and not-found paths remove from that same list,
     * so getCount and the headings follow the removals.
     */
    private class IgnoredAppAdapter extends BaseAdapter implements ListAdapter {
        private ArrayList<String> packageNames = new ArrayList<>();
        private IgnoreType type;
        private Context context;

        IgnoredAppAdapter(Context context, ArrayList<String> packageNames, IgnoreType type) {
            this.context = context;
            this.packageNames = packageNames;
            this.type = type;
        }

        @Override
        public int getCount() {
            return packageNames.size();
        }

        @Override
        public Object getItem(int i) {
            return packageNames.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // A recycled row view is reused as is; only a missing one is inflated, with no parent.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(AppResources.ResLayouts.adapter_ignored, null);
            }

            ApplicationInfo applicationInfo;
            ImageView image = (ImageView) view.findViewById(AppResources.ResIds.symbol);
            TextView titleView = (TextView) view.findViewById(AppResources.ResIds.tf_titel);
            ImageView delete = (ImageView) view.findViewById(AppResources.ResIds.cross);

            try {
                // Throws NameNotFoundException when the package is no longer installed, which
                // sends control to the catch block below.
                applicationInfo = packageManager.getApplicationInfo(packageNames.get(position), 0);

                //Apply info to items
                Drawable icon = packageManager.getApplicationIcon(applicationInfo);
                image.setImageDrawable(icon);
                titleView.setText(applicationInfo.loadLabel(packageManager).toString());
                // The listener captures the position from this getView call and reads the name at
                // that index when it is tapped.
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (packageNames.contains(packageNames.get(position))) {
                            if (type == IgnoreType.Today) {
                                BlockHistory.removeIgnoredToday(context, packageNames.get(position));
                            } else {
                                BlockHistory.removeIgnoredAlways(context, packageNames.get(position));
                            }
                            // indexOf finds the first entry equal to the tapped name, so if the
                            // name appears twice, the earlier entry is removed.
                            packageNames.remove(packageNames.indexOf(packageNames.get(position)));
                            // notifyDataSetChanged comes first, so refreshTitles measures and
                            // counts the shortened list.
                            notifyDataSetChanged();
                            refreshTitles();
                        }
                    }
                });
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // Captured by value because the posted task runs later, when this position may
                // hold a different name.
                final String packageName = packageNames.get(position);
                if (type == IgnoreType.Today) {
                    BlockHistory.removeIgnoredToday(context, packageNames.get(position));
                } else {
                    BlockHistory.removeIgnoredAlways(context, packageNames.get(position));
                }
                // The uninstalled package also leaves this list and the title count, once the
                // list has finished laying out its rows.
                viewGroup.post(new Runnable() {
                    @Override
                    public void run() {
                        // remove(Object) returns false if the name is already gone, for example
                        // when the row was built twice before the first post ran, so the list is
                        // refreshed only once.
                        if (packageNames.remove(packageName)) {
                            notifyDataSetChanged();
                            refreshTitles();
                        }
                    }
                });
            }
            return view;
        }
    }
}
