package com.renneza.cglibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Arrays;
import java.util.Locale;

/**
 * The app language: the "language" setting ("en", "de" or "es"), default "en".
 */
public class LanguageUtil {
    private static final String[] LANGUAGES = {"en", "de", "es"};

    public static void applyLanguage(Context context) {
        applyLanguage(context, new PrefStore(context).getString("language", "en"));
    }

    /**
     * Sets the locale of the context's resources (and of the application's) to the language. A
     * locale already in that language (e.g. en_GB for "en") is kept as it is.
     */
    public static void applyLanguage(Context context, String language) {
        Locale locale = new Locale(language);
        if (!Locale.getDefault().getLanguage().equals(locale.getLanguage()))
            Locale.setDefault(locale);
        update(context.getResources(), locale);
        Context application = context.getApplicationContext();
        if (application != null && application.getResources() != context.getResources())
            update(application.getResources(), locale);
    }

    @SuppressWarnings("deprecation")
    private static void update(Resources resources, Locale locale) {
        if (resources.getConfiguration().locale != null && resources.getConfiguration().locale.getLanguage().equals(locale.getLanguage()))
            return;
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static void setLanguage(Context context, String language) {
        applyLanguage(context, language);
    }

    public static int getFlag(String language) {
        if ("de".equals(language)) return R.drawable.flag_de;
        if ("es".equals(language)) return R.drawable.flag_es;
        return R.drawable.flag_en;
    }

    /**
     * Lets the user pick a language; the choice is stored under "language", applied, and the
     * screen is rebuilt in it.
     */
    public static void showLanguageDialog(final Activity activity) {
        final PrefStore prefs = new PrefStore(activity);
        String[] names = {
                activity.getString(R.string.language_en),
                activity.getString(R.string.language_de),
                activity.getString(R.string.language_es)};
        int checked = Arrays.asList(LANGUAGES).indexOf(prefs.getString("language", "en"));

        new AlertDialog.Builder(activity)
                .setTitle(R.string.language_dialog_title)
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        prefs.putString("language", LANGUAGES[which]);
                        setLanguage(activity, LANGUAGES[which]);
                        activity.recreate();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
