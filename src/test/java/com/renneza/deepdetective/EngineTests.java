package com.renneza.deepdetective;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renneza.guardproject.TinyDB;
import com.renneza.guardproject.utility.Utility;
import com.renneza.stubserver.StubServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Test support for the deepdetective tests and for waiting on Volley's answers (not a test).
 */
public final class EngineTests {
    private EngineTests() {
    }

    /**
     * Starts the server replacement, points Auth's setting at it and makes a fresh DeepDetective:
     * the one of an earlier test (a static) holds that test's application, database and queue.
     */
    public static StubServer startEngine(Context context) throws Exception {
        dropDeepDetective();
        StubServer server = StubServer.start(0);
        StubServer.pointAuthAt(context, server.baseUrl());
        DeepDetective.initialize(context);
        return server;
    }

    /**
     * Stops the server and drops this test's DeepDetective, so no later test sees its signatures.
     */
    public static void stopEngine(StubServer server) throws Exception {
        server.stop();
        dropDeepDetective();
    }

    private static void dropDeepDetective() throws Exception {
        DeepDetective old = DeepDetective.getInstance();
        if (old != null) {
            old.queue().stop();
            old.database().close();
        }
        Field instance = DeepDetective.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Turns Deep Detective live off again after a test that turned it on: the test's application
     * outlives it in the process-wide LocalBroadcastManager and would keep its engine armed for
     * the later tests' broadcasts.
     */
    public static void liveOff(Context context) {
        new TinyDB(context).putBoolean("enable_deepdetective_live", false);
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent(Utility.IntentFilter.registerUpdates(context)));
    }

    /**
     * Runs the main looper, where Volley answers, until done holds (at most about 10 s).
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("no answer in time", i < 500);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Records what a CloudResponse was told.
     */
    public static class Answer implements Listener.CloudResponse {
        public String version;
        public boolean foundUpdates, success, error;

        @Override
        public void onError() {
            error = true;
        }

        @Override
        public void onSuccess(String version, boolean foundUpdates) {
            this.version = version;
            this.foundUpdates = foundUpdates;
            success = true;
        }

        public boolean answered() {
            return success || error;
        }
    }
}
