package com.renneza.cglibrary;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renneza.deepdetective.BroadcastListener;
import com.renneza.deepdetective.Listener;
import com.renneza.deepdetective.scan.Scan;
import com.renneza.deepdetective.spyware.Spyware;
import com.renneza.guardproject.CheckActivity;
import com.renneza.guardproject.WidgetNotification;
import com.renneza.guardproject.activity.ActivityDeepDetective;
import com.renneza.guardproject.utility.Utility;

public class SingletonApplication extends Application {

    public boolean initialized = false;
    /** Set by the newer main screen (SideBar) while it exists. */
    public boolean mainIsVisible = false;

    /** Deep Detective live: the signature updates and the check of each installed or updated app. */
    private BroadcastListener liveListener;

    /**
     * Reports found spyware through the notifications, so the Notification Center lists it too.
     * New apps with camera access are reported by PackageAddedReceiver.
     */
    private final Listener.PackageChanged spywareReporter = new Listener.PackageChanged() {
        @Override
        public void detectedNewPackage(String package_name) {
        }

        @Override
        public void detectedNewSpyware(Spyware spyware) {
            NotificationCenter.postNotification(SingletonApplication.this, getString(R.string.spyware_found,
                    spyware.getMalwareName(), BlockHistory.getLabel(SingletonApplication.this, spyware.getPackageName())), spyware.getPackageName());
        }

        @Override
        public void packageRemoved(String package_name) {
        }
    };

    private boolean isLiveActive() {
        return CheckActivity.hasSubscription(this) && com.renneza.guardproject.activity.Settings.isDeepDetectiveLiveEnabled(this);
    }

    /**
     * Arms the live engine while the subscription and the live setting hold, else releases it.
     */
    private void applyLive() {
        if (isLiveActive()) {
            liveListener.registerUpdates(null);
            liveListener.registerPackageChanges(spywareReporter);
        } else {
            liveListener.release();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Covers only the thread running onCreate, which is the main thread.
        Thread.currentThread()
                .setUncaughtExceptionHandler(new CrashHandler(this));

        PrefStore prefs = new PrefStore(this);
        // Applied at startup so every screen uses the saved language, defaulting to "en".
        LanguageUtil.applyLanguage(this, prefs.getString("language", "en"));

        // The signature engine's singleton, used by CheckActivity and the newer screens.
        com.renneza.deepdetective.DeepDetective.initialize(this);

        // Deep Detective live, armed now and again each time its setting changes; the scheduled
        // scan checks every installed app and sets the next run. Alarms do not outlive a restart,
        // so the scan is set again here.
        liveListener = new BroadcastListener(this);
        applyLive();
        ActivityDeepDetective.createJob(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                applyLive();
            }
        }, new IntentFilter(Utility.IntentFilter.registerUpdates(this)));
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isLiveActive()) {
                    for (ApplicationInfo app : com.renneza.deepdetective.Utility.getInstalledPackages(context, 0))
                        Scan.app(context, app.packageName, spywareReporter);
                    ActivityDeepDetective.createJob(context);
                }
            }
        }, new IntentFilter(Utility.IntentFilter.deepDetectiveScan(this)));

        // The newer widget's toggle receiver; a start the system refuses in the background is skipped.
        try {
            startService(new Intent(this, WidgetNotification.class));
        } catch (IllegalStateException ignored) {
        }
    }
}
