package com.renneza.cglibrary;

import android.app.Application;

public class SingletonApplication extends Application {

    public boolean initialized = false;
    /** Set by the newer main screen (SideBar) while it exists. */
    public boolean mainIsVisible = false;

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

        // The newer widget's toggle receiver; a start the system refuses in the background is skipped.
        try {
            startService(new android.content.Intent(this, com.renneza.guardproject.WidgetNotification.class));
        } catch (IllegalStateException ignored) {
        }
    }
}
