package com.renneza.cglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.renneza.guardproject.utility.Statistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SingletonApplicationTest {

    /** Job 9: the app start applies the saved language and sets the crash handler. */
    @Test
    public void startAppliesSavedLanguageAndSetsCrashHandler() {
        SingletonApplication app = (SingletonApplication) RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler previousDefault = Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler original = Thread.currentThread().getUncaughtExceptionHandler();
        final Throwable[] handedOn = {null};
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        try {
            new PrefStore(app).putString("language", "de");
            app.onCreate();

            assertEquals("de", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
            Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
            assertTrue(handler instanceof CrashHandler);

            // A crash goes to the day's log, then on to the default handler.
            RuntimeException crash = new RuntimeException("boom");
            handler.uncaughtException(Thread.currentThread(), crash);
            assertTrue(Statistics.get(app, new Date()).logfile.get(0).getEntry().contains("boom"));
            assertSame(crash, handedOn[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previousDefault);
            Thread.currentThread().setUncaughtExceptionHandler(original);
        }
    }
}
