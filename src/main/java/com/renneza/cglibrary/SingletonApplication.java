package com.renneza.cglibrary;

import android.app.Application;

public class SingletonApplication extends Application {

    public boolean initialized = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Covers only the thread running onCreate, which is the main thread.
        Thread.currentThread()
                .setUncaughtExceptionHandler(new CrashHandler(this));

        PrefStore prefs = new PrefStore(this);
        // Applied at startup so every screen uses the saved language, defaulting to "en".
        LanguageUtil.applyLanguage(this, prefs.getString("language", "en"));
    }
}
