/*
 * Records and shows alerts. postNotification can be called from any context: it posts a system
 * notification for a package unless notifications are turned off or the package is ignored, and it
 * appends a NotificationItem to the "Notifications" list in PrefStore, keeping at most 50. The
 * activity reads that list once in initViews. A background task copies and reverses it so the
 * newest item comes first, then binds it to the list. The list, pull-to-refresh and the overflow
 * menu are set up only when pro or the notification feature is unlocked; otherwise an upgrade
 * prompt is shown. The overflow menu opens the Ignored screen or clears the stored list.
 */
package com.renneza.cglibrary;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.renneza.guardproject.activity.ActivityInApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class NotificationCenter extends BaseActivity {
    private ListView notificationList;
    private ImageView clearButton;
    private TextView overlayText;
    private SwipeRefreshLayout refreshLayout;

    /**
     * initViews fills this once from PrefStore, and every later load, pull-to-refresh included,
     * rebuilds from this field rather than rereading PrefStore.
     */
    private ArrayList<Object> notifications;
    private boolean isLoaded = false, isRefreshing = false;

    private void initViews() {
        notificationList = (ListView) findViewById(AppResources.ResIds.listView);
        overlayText = (TextView) findViewById(AppResources.ResIds.notification_overlay);
        TextView getPro = (TextView) findViewById(AppResources.ResIds.get_pro);
        clearButton = (ImageView) findViewById(AppResources.ResIds.b_clear_not);
        notifications = prefs.getList("Notifications", NotificationItem.class);
        refreshLayout = (SwipeRefreshLayout) findViewById(AppResources.ResIds.pullToRefresh);
        refreshLayout.setColorSchemeResources(AppResources.ResColors.colorAccent);

        // In the locked branch below, the notifications are never loaded and the clear button is
        // hidden and not clickable.
        if (isProVersion(this) || isNotificationUnlocked(this)) {
            getPro.setVisibility(View.GONE);
            loadNotifications(true);
            setupOverflowMenu();
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadNotifications(false);
                }
            });
        } else {
            clearButton.setVisibility(View.GONE);
            clearButton.setClickable(false);
            overlayText.setText(getResources().getString(AppResources.ResStrings.only_pro));
            applyProImage(this, AppResources.ResImages.ic_pro_nc);

            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // In the locked state, a pull only stops the spinner.
                    refreshLayout.setRefreshing(false);
                }
            });
            getPro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(NotificationCenter.this, ActivityInApp.class));
                }
            });
        }
    }

    /**
     * A running service gets a local broadcast on
     * "com.renneza.cglibrary.update.runningservice". Otherwise it is started.
     */
    public static void ensureRunningService(Context context) {
        if (isServiceRunning(context, RunningService.class)) {
            // Service is already alive: notify it through a local broadcast
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.renneza.cglibrary.update.runningservice"));
        } else {
            context.startService(new Intent(context, RunningService.class));
        }
    }

    public static void postNotification(final Context context, String message, String packageName) {
        PrefStore prefStore = new PrefStore(context);
        // The pattern comes from resources; NotificationAdapter later splits this text on spaces,
        // so the pattern must contain a space.
        String timestamp = new SimpleDateFormat(context.getApplicationContext().getResources().getString(AppResources.ResStrings.timestamp_format), Locale.getDefault()).format(new Date());

        // Notifications are on by default; a package ignored either for today or for always
        // produces no notification and no log entry.
        if (prefStore.getBoolean("enable_notification", true) && !BlockHistory.isIgnoredAlways(context, packageName) && !BlockHistory.isIgnoredToday(context, packageName)) {
            int notificationID = notificationIdFor(packageName);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

            Intent intent = new Intent(context, NotificationCenter.class);
            // The tap intent uses request code 0 for every notification, so all of them share one
            // PendingIntent that opens this screen.
            PendingIntent viewPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, 0);

            // The channel id comes from RunningService.notificationChannel, given the sound
            // setting.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, RunningService.notificationChannel(context, prefStore.getBoolean("enable_sound", true)))
                    .setSmallIcon(AppResources.ResDrawables.ic_notification_deep_detective)
                    .setContentTitle("Deep Detective\u2122")
                    .setContentText(message)
                    .setContentIntent(viewPendingIntent)
                    .setAutoCancel(true);

            // The two ignore buttons are added only when either the ignore feature or the
            // notification feature is unlocked.
            if (isIgnoreUnlocked(context) || isNotificationUnlocked(context)) {
                Bundle dataBundle = new Bundle();
                dataBundle.putInt("ID", notificationID);
                dataBundle.putString("Package", packageName);

                // Both broadcasts carry the notification id and the package name in their extras.
                Intent ignoreToday = new Intent("com.android.cglibrary.ignore_today");
                Intent ignoreAlways = new Intent("com.android.cglibrary.ignore_always");
                ignoreToday.putExtras(dataBundle);
                ignoreAlways.putExtras(dataBundle);

                // Both use the same request code, but their different actions keep them as
                // separate PendingIntents; FLAG_UPDATE_CURRENT puts this call's extras on any
                // existing match.
                PendingIntent ignoreTodayIntent = PendingIntent.getBroadcast(context, notificationID, ignoreToday, PendingIntent.FLAG_UPDATE_CURRENT);
                PendingIntent ignoreAlwaysIntent = PendingIntent.getBroadcast(context, notificationID, ignoreAlways, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(new NotificationCompat.Action(0, context.getResources().getString(AppResources.ResStrings.ignore_today), ignoreTodayIntent));
                builder.addAction(new NotificationCompat.Action(0, context.getResources().getString(AppResources.ResStrings.ignore_always), ignoreAlwaysIntent));
            }

            if (prefStore.getBoolean("enable_sound", true))
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            // Reusing the id replaces an earlier notification for the same package; names whose
            // bytes add up to the same total, such as "ab" and "ba" (97 + 98 = 195), also share a
            // slot.
            notificationManager.notify(notificationID, builder.build());

            NotificationItem notificationItem =
                    new NotificationItem("Deep Detective\u2122", message, timestamp);
            // Rereads the stored list, appends, and trims from the front: a 51st entry removes
            // index 0, the oldest, leaving 50.
            ArrayList<Object> notifications = prefStore.getList("Notifications", NotificationItem.class);
            notifications.add(notificationItem);
            if (notifications.toArray().length > 50)
                notifications.remove(0);
            prefStore.putList("Notifications", notifications);
        }
    }

    //Code for Notification Center
    private void loadNotifications(boolean showProgress) {
        new LoadNotificationsTask(showProgress).execute();
    }

    private void showClearDialog() {
        new AlertDialog.Builder(this)
                .setMessage(AppResources.ResStrings.clear_logfile)
                .setCancelable(true)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Clears both the stored list and the in-memory field, so the reload binds
                        // an empty adapter and shows the overlay text.
                        prefs.putList("Notifications", new ArrayList<Object>());
                        notifications.clear();
                        loadNotifications(true);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    public static class NotificationItem {
        private String title, message, timestamp;

        public NotificationItem(String title, String message, String time) {
            this.title = title;
            this.message = message;
            this.timestamp = time;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public String getTimestamp() {
            return timestamp;
        }
    }

    /**
     * Adds up the signed bytes of the name in the default charset, e.g. "ab" gives 97 + 98 = 195.
     * A sum of 0, as for an empty name, is replaced by the low 32 bits of the current time, so
     * that id differs from call to call.
     */
    public static int notificationIdFor(String name) {
        int id = 0;
        byte[] bytes = name.getBytes();
        for (byte b : bytes)
            id += b;
        if (id == 0)
            id = (int) System.currentTimeMillis();
        return id;
    }

    public static void cancelNotification(Context context, int notifyId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(notifyId);
        }
    }

    private void setupOverflowMenu() {
        final android.widget.PopupMenu popup = new android.widget.PopupMenu(this, clearButton);
        popup.getMenuInflater().inflate(AppResources.ResMenus.notification_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Items are matched by position, so the first menu entry must be the ignore list
                // and the second the clear action.
                if (item == popup.getMenu().getItem(0)) {
                    NotificationCenter.this.startActivity(new Intent(NotificationCenter.this, Ignored.class));
                } else if (item == popup.getMenu().getItem(1)) {
                    showClearDialog();
                }
                return false;
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.show();
            }
        });
    }

    private class LoadNotificationsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each load creates a new task with its own dialog, since an AsyncTask runs only once.
         */
        private final ProgressDialog progressDialog = new ProgressDialog(NotificationCenter.this);
        private final ArrayList<NotificationItem> items = new ArrayList<>();
        private boolean showProgress;

        public LoadNotificationsTask(boolean showProgress) {
            this.showProgress = showProgress;
        }

        /**
         * Runs on the background thread and copies each stored item. The raw cast is there because
         * PrefStore returns the list typed as Object. Reversing puts the newest first, since
         * postNotification appends at the end.
         */
        protected Void loadItems(Void... unused) {
            for (NotificationItem notification : (ArrayList<NotificationItem>) (ArrayList) notifications)
                items.add(new NotificationItem(notification.getTitle(), notification.getMessage(), notification.getTimestamp()));
            Collections.reverse(items);
            return null;
        }

        /**
         * Runs on the main thread through onPostExecute; it binds the copied items, stops the pull
         * spinner, and closes the dialog if it was shown.
         */
        protected void publishResult(Void result) {
            super.onPostExecute(result);

            notificationList.setAdapter(new NotificationAdapter(NotificationCenter.this, items));
            overlayText.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
            refreshLayout.setRefreshing(false);
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(NotificationCenter.this.getResources().getString(AppResources.ResStrings.loading_notifications));
            progressDialog.setCanceledOnTouchOutside(false);
            // Touching outside does not cancel the dialog; cancelling it another way, such as with
            // back, closes the whole screen.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    NotificationCenter.this.finish();
                }
            });

            // The first load and the reload after clearing show the dialog; a pull-to-refresh
            // relies on the swipe spinner instead.
            if (showProgress) progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            return loadItems(unused);
        }

        @Override
        protected void onPostExecute(Void result) {
            publishResult(result);
        }
    }

    public class NotificationAdapter extends BaseAdapter implements ListAdapter {
        private Context context;
        private ArrayList<NotificationItem> items = new ArrayList<>();

        public NotificationAdapter(Context context, ArrayList<NotificationItem> items) {
            this.context = context;
            this.items = items;
        }

        public NotificationItem getNotification(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return getNotification(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(AppResources.ResLayouts.adapter_notification, null);
            }
            TextView title = (TextView) view.findViewById(AppResources.ResIds.tf_titel);
            TextView message = (TextView) view.findViewById(AppResources.ResIds.tf_subtitel);
            TextView time = (TextView) view.findViewById(AppResources.ResIds.timestamp);
            ImageView image = (ImageView) view.findViewById(AppResources.ResIds.symbol);

            // The text before the first space goes on the first line and the text after it on the
            // second; anything after a second space is not shown, and a timestamp with no space
            // leaves datetime[1] missing.
            String[] datetime = items.get(position).getTimestamp().split(" ");

            title.setText(items.get(position).getTitle());
            message.setText(items.get(position).getMessage());
            time.setText(datetime[0] + "\n" + datetime[1]);

            image.setImageResource(AppResources.ResDrawables.ic_notification_deep_detective);

            return view;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.ResLayouts.layout_notification_center);

        initViews();

        findViewById(AppResources.ResIds.b_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NotificationCenter.this.finish();
            }
        });
    }
}
