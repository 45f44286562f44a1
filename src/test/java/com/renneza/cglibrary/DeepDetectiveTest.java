package com.renneza.cglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class DeepDetectiveTest extends CglTestBase {

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void toggleAsksForUsageAccessThenStartsAndStopsTheWatch() throws Exception {
        setUsageAccess(false);
        PrefStore prefs = new PrefStore(app);
        prefs.putBoolean("enable_deepdetective", false);
        Activity screen = Robolectric.buildActivity(DeepDetective.class).setup().get();
        assertEquals(app.getString(R.string.dd_text_lite), text(screen, R.id.info));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lite).getVisibility());
        View toggle = screen.findViewById(R.id.b_deepdetective);

        // Without usage access the toggle asks for it and stays off.
        toggle.performClick();
        assertEquals(app.getString(R.string.use_dd), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(prefs.getBoolean("enable_deepdetective", true));

        setUsageAccess(true);
        toggle.performClick();
        assertTrue(prefs.getBoolean("enable_deepdetective", false));
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.dd_status_enabled), text(screen, R.id.tv_status));

        toggle.performClick();
        assertFalse(prefs.getBoolean("enable_deepdetective", true));
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.dd_status_disabled), text(screen, R.id.tv_status));

        // The full text and no lite label once the upgrade is bought.
        grantPro();
        Activity full = Robolectric.buildActivity(DeepDetective.class).setup().get();
        assertEquals(app.getString(R.string.dd_text), text(full, R.id.info));
        assertEquals(View.GONE, full.findViewById(R.id.lite).getVisibility());
    }
}
