package com.renneza.cameraguardfree.dev;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app under Robolectric (see AppLaunch) and writes target/run/launch.png.
 * Run with: mvn -q test-compile exec:exec@run-app
 * Ends with System.exit: Robolectric leaves non-daemon threads behind.
 */
public final class RunApp {
    private RunApp() {
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppLaunch.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
