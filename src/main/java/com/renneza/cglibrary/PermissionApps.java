/*
 * Shows the installed apps whose manifests request the camera permission. onCreate first takes the
 * package manager, which loadCameraApps, label and the adapter all use. It then gathers and sorts
 * the apps, shows their count and hands the same list to CameraAppAdapter. The adapter draws each
 * row with icon, label and package name, and the close button ends the screen.
 */
package com.renneza.cglibrary;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * "App list": the installed apps that request the camera permission, each with icon, name and
 * package, sorted by name.
 */
public class PermissionApps extends BaseActivity {

    private PackageManager packageManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_permission_apps);
        packageManager = getPackageManager();

        // Loaded once, on the main thread, and the count text and the list both read this one
        // list.
        ArrayList<PackageInfo> apps = loadCameraApps();
        ((TextView) findViewById(R.id.permission_apps_count)).setText(getResources().getString(R.string.applist_count, apps.size()));
        ((ListView) findViewById(R.id.listView)).setAdapter(new CameraAppAdapter(this, apps));

        findViewById(R.id.b_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private ArrayList<PackageInfo> loadCameraApps() {
        ArrayList<PackageInfo> apps = new ArrayList<>();
        // GET_PERMISSIONS is what fills requestedPermissions, and a package that requests no
        // permissions has it null, hence the null check before the search.
        for (PackageInfo info : packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
            if (info.requestedPermissions != null
                    && Arrays.asList(info.requestedPermissions).contains(Manifest.permission.CAMERA)) {
                apps.add(info);
            }
        }
        // Orders by display label without regard to case, so "camera" and "Camera" tie; the label
        // is loaded again for both apps on every comparison.
        Collections.sort(apps, new Comparator<PackageInfo>() {
            @Override
            public int compare(PackageInfo a, PackageInfo b) {
                return label(a).compareToIgnoreCase(label(b));
            }
        });
        return apps;
    }

    private String label(PackageInfo info) {
        // Falls back to the package name when there is no application info, so sorting and the row
        // title still get a text in that case.
        return info.applicationInfo != null
                ? String.valueOf(info.applicationInfo.loadLabel(packageManager)) : info.packageName;
    }

    private class CameraAppAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<PackageInfo> apps;

        CameraAppAdapter(Context context, ArrayList<PackageInfo> apps) {
            this.context = context;
            this.apps = apps;
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Only a new row is inflated; a recycled row is refilled below, which is why every
            // view in it, the icon too, is set on each call.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.adapter_permission_app, parent, false);
            }
            PackageInfo info = apps.get(position);
            ImageView icon = (ImageView) view.findViewById(R.id.symbol);
            if (info.applicationInfo != null) {
                icon.setImageDrawable(info.applicationInfo.loadIcon(packageManager));
            } else {
                // Clears the icon so a recycled row does not keep the picture of the app it showed
                // before.
                icon.setImageDrawable(null);
            }
            ((TextView) view.findViewById(R.id.tf_titel)).setText(label(info));
            ((TextView) view.findViewById(R.id.tf_subtitel)).setText(info.packageName);
            return view;
        }
    }
}
