/*
 * Records an uncaught exception's stack trace in the day's log, then passes the crash on. The
 * default handler in place when the constructor runs is the one it chains to.
 */
package com.renneza.cglibrary;

import android.content.Context;

import com.renneza.guardproject.utility.Logfile;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes an uncaught exception to the day's log, then hands it on to the handler that was the
 * default before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public CrashHandler(Context context) {
        // Keeps the application context when there is one, so the handler holds no screen alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Any failure while building or writing the entry is swallowed, so the crash still reaches
        // the previous handler.
        try {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            Logfile.write(context, context.getString(R.string.crash_entry) + "\n" + trace);
        } catch (Throwable ignored) {
        }
        if (previousHandler != null)
            previousHandler.uncaughtException(thread, throwable);
    }
}
