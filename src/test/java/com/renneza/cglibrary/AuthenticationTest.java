/*
 * Drives the passcode screen through three modes, chosen by the passcode_status extra: 1 sets a
 * passcode, 0 checks it, 3 removes it. Digits are typed by clicking the keypad buttons held in
 * KEYS, and the main looper is advanced after each entry so the screen's reaction has run before
 * the test reads it. The stored passcode under "Build" in PrefStore is shared by all three phases,
 * so they must run in this order.
 */
package com.renneza.cglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AuthenticationTest extends CglTestBase {
    /**
     * Indexed by digit value, so KEYS[3] is the button for 3.
     */
    private static final int[] KEYS = {R.id.b_0, R.id.b_1, R.id.b_2, R.id.b_3, R.id.b_4, R.id.b_5, R.id.b_6, R.id.b_7, R.id.b_8, R.id.b_9};

    private Activity start(int mode) {
        return Robolectric.buildActivity(Authentication.class, new Intent(app, Authentication.class).putExtra("passcode_status", mode)).setup().get();
    }

    private static void type(Activity screen, String digits) {
        for (char digit : digits.toCharArray())
            screen.findViewById(KEYS[digit - '0']).performClick();
        idleFor(200);
    }

    private String status(Activity screen) {
        return ((TextView) screen.findViewById(R.id.passcode_status)).getText().toString();
    }

    @Test
    public void setVerifyAndRemovePasscode() {
        PrefStore prefs = new PrefStore(app);
        Activity set = start(1);
        type(set, "1111");
        assertEquals(app.getString(R.string.re_enter_new_passcode), status(set));
        type(set, "2222");
        assertEquals(app.getString(R.string.enter_new_passcode), status(set));
        // A mismatched confirmation (1111, then 2222) returns to the first prompt, vibrates for
        // 300 ms and stores nothing.
        assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals("", prefs.getString("Build", ""));
        type(set, "1234");
        type(set, "1234");
        assertEquals("1234", prefs.getString("Build", ""));
        assertTrue(set.isFinishing());

        Activity verify = start(0);
        type(verify, "0000");
        assertFalse(verify.isFinishing());
        // Typing 129, deleting the 9 and typing 34 gives 1234, so delete removes only the last
        // digit.
        type(verify, "129");
        verify.findViewById(R.id.b_delete).performClick();
        type(verify, "34");
        assertTrue(verify.isFinishing());
        Activity locked = start(0);
        locked.onBackPressed();
        assertTrue(locked.isFinishing());

        Activity remove = start(3);
        type(remove, "1234");
        // Removal leaves the stored value empty again.
        assertEquals("", prefs.getString("Build", ""));
        assertTrue(remove.isFinishing());
    }
}
