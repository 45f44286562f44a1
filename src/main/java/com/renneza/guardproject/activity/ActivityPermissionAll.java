/*
 * Lists each permission from the name list passed by ActivityAppDisplay with a readable label, its
 * full name and a granted or denied icon, under a count of how many are granted. onCreate reads
 * the extras, asks Utility.AppPermission once per permission and keeps the answers in a boolean
 * array parallel to the list, so the summary and every row come from the same check.
 * PermissionAdapter only draws that array and looks up labels through the PackageManager.
 */
package com.renneza.guardproject.activity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.guardproject.BaseActivity;
import com.renneza.guardproject.R;
import com.renneza.guardproject.utility.Utility;

import java.util.ArrayList;

/**
 * Every permission an app requests (passed in by ActivityAppDisplay), each with whether it is
 * granted.
 */
public class ActivityPermissionAll extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissionall);

        CharSequence appName = getIntent().getCharSequenceExtra(ActivityAppDisplay.EXTRA_APP_NAME);
        String packageName = getIntent().getStringExtra(ActivityAppDisplay.EXTRA_PACKAGE);
        ArrayList<String> permissions = getIntent().getStringArrayListExtra(ActivityAppDisplay.EXTRA_PERMISSIONS);
        // The package name and the permission list are required; the app name is not, as it only
        // feeds the title. The return keeps the rest of onCreate from running on a screen that is
        // finishing.
        if (packageName == null || permissions == null) {
            Toast.makeText(this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Falls back to the package name when no app name was passed.
        Utility.ToolbarUtility.setup(this, appName != null ? appName.toString() : packageName);

        // For a package that is not installed, AppPermission reports every permission as not
        // granted, so the summary then reads 0 of n.
        Utility.AppPermission appPermission = new Utility.AppPermission(this, packageName);
        // Index i of granted belongs to permissions.get(i); the adapter relies on both having the
        // same order and length.
        boolean[] granted = new boolean[permissions.size()];
        int grantedCount = 0;
        for (int i = 0; i < granted.length; i++) {
            granted[i] = appPermission.granted(permissions.get(i));
            if (granted[i]) grantedCount++;
        }
        ((TextView) findViewById(R.id.permissionSummary)).setText(
                getString(R.string.permissions_granted_count, grantedCount, permissions.size()));

        RecyclerView mRecyclerView = findViewById(R.id.mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(new PermissionAdapter(this, permissions, granted));
    }

    private static class PermissionAdapter extends RecyclerView.Adapter<PermissionAdapter.RowHolder> {
        private final Context context;
        private final ArrayList<String> permissions;
        private final boolean[] granted;

        /**
         * The list and the array are kept as given; granted must be at least as long as
         * permissions, or binding a row throws.
         */
        private PermissionAdapter(Context context, ArrayList<String> permissions, boolean[] granted) {
            this.context = context;
            this.permissions = permissions;
            this.granted = granted;
        }

        @NonNull
        @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RowHolder(LayoutInflater.from(context).inflate(R.layout.adapter_permission, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RowHolder holder, int position) {
            String permission = permissions.get(position);
            holder.name.setText(getLabel(permission));
            holder.id.setText(permission);
            // The icon alone carries the state, so a content description gives it a spoken text
            // for screen readers.
            holder.state.setImageResource(granted[position] ? R.drawable.ic_permission_granted : R.drawable.ic_permission_denied);
            holder.state.setContentDescription(context.getString(granted[position] ? R.string.permission_granted : R.string.permission_not_granted));
        }

        @Override
        public int getItemCount() {
            return permissions.size();
        }

        /**
         * The system's label of the permission, or its last name part when the system has none.
         */
        private String getLabel(String permission) {
            try {
                // A permission without a label can have its own name returned by loadLabel; that
                // case, an empty label and an unknown permission all fall through to the short
                // name below.
                CharSequence label = context.getPackageManager().getPermissionInfo(permission, 0).loadLabel(context.getPackageManager());
                if (label != null && label.length() > 0 && !label.toString().equals(permission))
                    return label.toString();
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            // Example: android.permission.CAMERA gives CAMERA; a name without a dot has
            // lastIndexOf -1, so substring(0) keeps the whole name.
            return permission.substring(permission.lastIndexOf('.') + 1);
        }

        static class RowHolder extends RecyclerView.ViewHolder {
            private final ImageView state;
            private final TextView name, id;

            RowHolder(View itemView) {
                super(itemView);
                state = itemView.findViewById(R.id.permissionState);
                name = itemView.findViewById(R.id.permissionName);
                id = itemView.findViewById(R.id.permissionId);
            }
        }
    }
}
