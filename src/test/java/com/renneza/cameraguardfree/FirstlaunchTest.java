/*
 * Drives the first-launch intro activity under Robolectric. It pages through the four-page
 * ViewPager with the single button and checks that the last page relabels that button to
 * get_started. Clicking it then opens Main and finishes the intro. A second launch skips the intro
 * entirely and goes to Main at once.
 */
package com.renneza.cameraguardfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.renneza.cglibrary.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstlaunchTest {

    @Test
    public void introPagesThroughToGetStartedThenLaterStartsGoStraightToMain() {
        Firstlaunch intro = Robolectric.buildActivity(Firstlaunch.class).setup().get();
        // Idling the main looper runs posted work, so the pager and its first page are laid out
        // before they are queried.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = intro.findViewById(R.id.pager);
        TextView buttonText = intro.findViewById(R.id.tf_buttonfirstlaunch);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(intro.getString(R.string.intro_title_1),
                ((TextView) pager.findViewById(R.id.intro_title)).getText().toString());
        // Launching the intro is expected to have seeded seven entries under detected_last_days in
        // PrefStore.
        assertEquals(7, new PrefStore(intro).getIntegerList("detected_last_days").size());

        for (int page = 1; page <= 3; page++) {
            intro.findViewById(R.id.b_firstlaunch).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, pager.getCurrentItem());
        }
        assertEquals(intro.getString(R.string.get_started), buttonText.getText().toString());
        // Nothing has been started before the last click, so the activity read next can only come
        // from that click.
        assertNull(shadowOf(intro).getNextStartedActivity());

        intro.findViewById(R.id.b_firstlaunch).performClick();
        assertEquals(Main.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());

        Firstlaunch again = Robolectric.buildActivity(Firstlaunch.class).setup().get();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertTrue(again.isFinishing());
        // The second instance finishes before inflating the intro layout, so the pager is absent.
        assertNull(again.findViewById(R.id.pager));
    }
}
