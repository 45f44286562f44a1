/*
 * Checks that CustomDialog shows only the parts that were set, and how its buttons behave. The
 * first dialog has a title and a positive button, and its callback records whether the dialog is
 * still showing at that moment. The second sets nothing, turns off dismissal on button clicks and
 * adds two views. It then gets a message and a negative button after it is shown, which proves
 * that later setters update the dialog already on screen.
 */
package com.renneza.guardproject.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.renneza.guardproject.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {

    @Test
    public void partsShowWhenSetAndButtonsRunThenDismiss() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The dialog layout needs an AppCompat theme, so the activity is wrapped in
        // Theme_AppCompat_Light.
        Context context = new ContextThemeWrapper(activity, androidx.appcompat.R.style.Theme_AppCompat_Light);
        // Both dialogs share this list: each button callback adds one entry, so its size also
        // counts the callbacks that ran.
        List<Boolean> showingInCallback = new ArrayList<>();

        // Title and positive button set: only they (and the button row) show; the callback runs
        // while the dialog is still up, then the dialog goes.
        AlertDialog dialog = new CustomDialog(context)
                .setTitle("Title")
                .setPositiveButton("Yes", (d, which) -> showingInCallback.add(((AlertDialog) d).isShowing()))
                .show();
        // Idling lets the posted show work finish before the views are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Title", ((TextView) dialog.findViewById(R.id.mTitleNormal)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.mTitleNormal).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.mMessage).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.mButtons).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.mButtonPos).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.mButtonNeg).getVisibility());
        dialog.findViewById(R.id.mButtonPos).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A single true entry means the callback saw the dialog still up; the check that follows
        // shows it was dismissed afterwards.
        assertEquals(List.of(true), showingInCallback);
        assertFalse(dialog.isShowing());

        // Nothing set: no title, message or buttons. Not dismissible: the button's callback runs
        // and the dialog stays; added views are appended in call order.
        CustomDialog bare = new CustomDialog(context);
        View first = new View(context);
        View second = new View(context);
        // The chained setters return the same CustomDialog, so bare can still be used after show
        // for the message and button set below.
        AlertDialog kept = bare.setDismissibleOnButtonClick(false).addView(first).addView(second).show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, kept.findViewById(R.id.mTitleNormal).getVisibility());
        assertEquals(View.GONE, kept.findViewById(R.id.mMessage).getVisibility());
        assertEquals(View.GONE, kept.findViewById(R.id.mButtons).getVisibility());
        // The added views must appear in mViews in the order the addView calls were made.
        ViewGroup views = kept.findViewById(R.id.mViews);
        assertEquals(2, views.getChildCount());
        assertSame(first, views.getChildAt(0));
        assertSame(second, views.getChildAt(1));

        // Setting the message on the builder after show changes the shown dialog at once; the
        // message turns visible without any idling.
        bare.setMessage("Message").setNegativeButton(android.R.string.cancel, (d, which) -> showingInCallback.add(true));
        assertEquals(View.VISIBLE, kept.findViewById(R.id.mMessage).getVisibility());
        kept.findViewById(R.id.mButtonNeg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The second entry shows the negative callback ran, and because dismissal is off, the
        // dialog is still showing.
        assertEquals(2, showingInCallback.size());
        assertTrue(kept.isShowing());
    }
}
