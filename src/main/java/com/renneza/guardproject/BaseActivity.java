package com.renneza.guardproject;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.renneza.cglibrary.Authentication;
import com.renneza.cglibrary.LanguageUtil;
import com.renneza.cglibrary.SingletonApplication;
import com.renneza.guardproject.activity.Settings;

/**
 * Base of the guardproject screens: the settings store, the saved language and the light or
 * dark theme chosen in the sidebar.
 */
public class BaseActivity extends AppCompatActivity {
    protected TinyDB tinyDB;
    protected boolean dismiss = true;
    protected Language language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and the language must be in place before any view is inflated.
        setTheme(Settings.getCurrentTheme(this) == 1 ? R.style.AppTheme_Dark : R.style.AppTheme_Light);
        LanguageUtil.applyLanguage(this);
        super.onCreate(savedInstanceState);
        tinyDB = new TinyDB(this);
        language = new Language(this);
    }

    /**
     * The home-as-up arrow that ToolbarUtility puts on the action bar goes back, as the back key.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public SingletonApplication getApp() {
        return (SingletonApplication) getApplication();
    }

    /**
     * Opens the passcode screen (cglibrary Authentication) in the given mode when a passcode is
     * stored under "Build". Mode 0 verifies it.
     */
    public void askPassword(int passcodeStatus) {
        if (!new TinyDB(this).getString("Build", "").isEmpty()) {
            Intent intent = new Intent(this, Authentication.class);
            intent.putExtra("passcode_status", passcodeStatus);
            startActivity(intent);
        }
    }

    /**
     * The "language" setting, shared with the older screens.
     */
    public static class Language {
        private final TinyDB tinyDB;

        public Language(Context context) {
            tinyDB = new TinyDB(context);
        }

        public String getCurrentLanguage() {
            return tinyDB.getString("language", "en");
        }
    }
}
