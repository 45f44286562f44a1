package com.renneza.cameraguardfree.dev;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.renneza.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Not a test (the name keeps Surefire away): RunApp runs it with JUnitCore.
 * Starts the manifest's MAIN/LAUNCHER activity, lets it settle and writes a screenshot
 * (target/run/launch.png); then starts it once more, as a later start, follows the screen it hands
 * on to and writes that too (target/run/second.png). The server replacement (stubs/server) runs
 * on 127.0.0.1 meanwhile, and the app's server setting points at it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLaunch {
    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        StubServer server = StubServer.start(0);
        StubServer.pointAuthAt(app, server.baseUrl());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", launch);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        show(cls, launch, "launch");
        show(cls, launch, "second");
        server.stop();
    }

    private static void show(Class<? extends Activity> cls, Intent intent, String name) throws Exception {
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (activity.isFinishing() && next != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> nextCls =
                    (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            activity = Robolectric.buildActivity(nextCls, next).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        File out = new File("target/run/" + name + ".png");
        render(activity.getWindow().getDecorView(), out);
        System.out.println("Started " + activity.getClass().getName() + "; screenshot " + out.getAbsolutePath());
    }

    static void render(View decor, File out) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }
}
