/*
 * Keeps two broadcast receivers registered on the given context: one for a package-specific action
 * fired by an AlarmManager alarm, and one for package additions and removals. The public
 * registerUpdates picks three random hours, registers the update receiver and arms the first
 * alarm; each received broadcast loads entries through Cloud.loadEntries, forwards the outcome to
 * the caller's CloudResponse and arms the next alarm, so the chain continues until
 * unregisterUpdates. registerPackageChanges scans each added package and reports fresh installs
 * and removals to a PackageChanged listener. release unregisters both receivers.
 */
package com.renneza.deepdetective;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.DateUtils;

import com.renneza.deepdetective.cloud.Cloud;
import com.renneza.deepdetective.scan.Scan;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Random;

public class BroadcastListener extends Listener {

    /**
     * The pool randomHours() draws from; it must hold at least three distinct hours, or the loop
     * there never ends.
     */
    private static int[] everyHour = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23};

    private Random generator = new Random();

    private PackageManager packageManager;
    /**
     * Each is null while not registered; both register methods unregister an existing receiver
     * first, so this object holds at most one of each.
     */
    private BroadcastReceiver receiverSignatureUpdate, receiverPackageChanged;

    /**
     * Receivers are registered and unregistered through this same context, which
     * unregisterReceiver needs in order to find them.
     */
    private Context context;

    public BroadcastListener(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    /**
     * Schedules the next update alarm at the next of the given hours today,
     * or at the first of them tomorrow.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    private void createJob(ArrayList<Integer> hoursOfDay) {
        try {
            // The action must match the IntentFilter built in registerUpdates, or the alarm fires
            // with no receiver. The same action and request code 0 yield a matching PendingIntent
            // on every call, so each new alarm replaces the previous one instead of adding
            // another.
            Intent alarmIntent = new Intent(context.getPackageName() + "_signature_update");
            PendingIntent pending = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            boolean complete = false;

            // Relies on hoursOfDay being sorted ascending. Example with hours [3, 9, 20]: at 14:30
            // the first hour above 14 is 20, so the alarm is today at 20:00; at 20:10 the hour 20
            // is not strictly greater, so no hour matches.
            int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            for (int i : hoursOfDay) {
                if (hourOfDay < i) {
                    calendar.set(Calendar.HOUR_OF_DAY, i);
                    complete = true;
                    break;
                }
            }

            // No hour left today: at 21:05 with [3, 9, 20] the alarm moves to tomorrow at 3:00. An
            // empty list makes get(0) throw, and the catch below then leaves no alarm set.
            if (!complete) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, hoursOfDay.get(0));
            }

            // Copies date and hour into a fresh calendar with minutes and seconds set to zero, so
            // the alarm lands on the hour; set() leaves the millisecond field at its current
            // value.
            Calendar calendarNow = Calendar.getInstance();
            calendarNow.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), 0, 0);

            // From API 23, setAndAllowWhileIdle lets the alarm fire during Doze; older releases
            // use plain set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendarNow.getTimeInMillis(), pending);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendarNow.getTimeInMillis(), pending);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Picks the hours of the day at which the Spyware signatures are downloaded.
     *
     * @return ArrayList<Integer> with 3 different hours, sorted
     */
    private ArrayList<Integer> randomHours() {
        ArrayList<Integer> result = new ArrayList<>();
        // Redraws until three distinct hours are held, then sorts them so createJob can find the
        // next one by scanning in order.
        while (result.size() < 3) {
            int index = generator.nextInt(everyHour.length);
            int hour = everyHour[index];
            if (!result.contains(hour)) {
                result.add(hour);
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Listens for the scheduled update broadcast. On each broadcast, loads the spyware list from the cloud
     * and schedules the next update.
     */
    private void registerUpdates(final ArrayList<Integer> hoursOfDay, final CloudResponse cloudListener) {
        // Calling again replaces the receiver, so a second registration does not double the
        // downloads.
        if (receiverSignatureUpdate != null) {
            unregisterUpdates();
        }

        receiverSignatureUpdate = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                // Whether the load fails or succeeds, createJob runs again, so one failed download
                // does not stop later alarms; the caller's listener may be null.
                Cloud.loadEntries(context, false, new CloudResponse() {
                    @Override
                    public void onError() {
                        if (cloudListener != null) {
                            cloudListener.onError();
                        }
                        createJob(hoursOfDay);
                    }

                    @Override
                    public void onSuccess(String response, boolean loadedFromCache) {
                        if (cloudListener != null) {
                            cloudListener.onSuccess(response, loadedFromCache);
                        }
                        createJob(hoursOfDay);
                    }
                });
            }
        };

        // The receiver is registered before the first alarm is armed below, so that alarm cannot
        // fire unheard.
        context.registerReceiver(receiverSignatureUpdate, new IntentFilter(context.getPackageName() + "_signature_update"));

        createJob(hoursOfDay);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * that is swallowed, so the call just clears the field then.
     */
    private void unregisterNewPackages() {
        try {
            context.unregisterReceiver(receiverPackageChanged);
        } catch (IllegalArgumentException ignored) {
        }
        receiverPackageChanged = null;
    }

    public void registerPackageChanges(final PackageChanged listener) {
        if (receiverPackageChanged != null)
            unregisterNewPackages();

        receiverPackageChanged = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Package broadcasts carry data of the form "package:<name>"; the scheme-specific
                // part is the package name.
                if (intent.getAction() != null && intent.getData() != null) {
                    String action = intent.getAction();
                    String package_name = intent.getData().getEncodedSchemeSpecificPart();
                    if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                        // Every add is scanned, updates included, but only an add that is not a
                        // replacement and whose first install falls today is reported as a new
                        // package.
                        Scan.app(context, package_name, listener);
                        if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                            try {
                                if (DateUtils.isToday(packageManager.getPackageInfo(package_name, 0).firstInstallTime)) {
                                    listener.detectedNewPackage(package_name);
                                }
                            } catch (PackageManager.NameNotFoundException ignored) {
                            }
                        }
                    } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        if (listener != null) {
                            listener.packageRemoved(package_name);
                        }
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Without the "package" data scheme the filter would not match these broadcasts, since
        // they carry package data.
        intentFilter.addDataScheme("package");

        // If registration throws, the receiver is dropped and the whole registration is attempted
        // again.
        try {
            context.registerReceiver(receiverPackageChanged, intentFilter);
        } catch (Exception ignored) {
            unregisterNewPackages();
            registerPackageChanges(listener);
        }
    }

    /**
     * Each call draws a fresh set of hours and restarts the alarm chain.
     */
    public void registerUpdates(CloudResponse listener) {
        registerUpdates(randomHours(), listener);
    }

    public void release() {
        unregisterUpdates();
        unregisterNewPackages();
    }

    public void unregisterUpdates() {
        try {
            context.unregisterReceiver(receiverSignatureUpdate);
        } catch (IllegalArgumentException ignored) {
        }
        receiverSignatureUpdate = null;
    }
}
