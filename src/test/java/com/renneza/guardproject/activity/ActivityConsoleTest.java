/*
 * Writes three entries through Logfile.write and checks that ActivityConsole lists them newest
 * first. It also checks that the console's button starts ActivityLogfile for today's date and that
 * ActivityLogfile shows the same entries. Finally it starts ActivityLogfile with no date and with
 * an unparsable one and expects each to finish with the error toast.
 */
package com.renneza.guardproject.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renneza.guardproject.R;
import com.renneza.guardproject.utility.Logfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ActivityConsoleTest {

    @SuppressWarnings("unchecked")
    private static String row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.mEvent)).getText().toString();
    }

    @Test
    public void logShowsNewestFirstAndDayLogNeedsValidDate() {
        for (String entry : new String[]{"first", "second", "third"})
            Logfile.write(RuntimeEnvironment.getApplication(), entry);

        ActivityConsole console = Robolectric.buildActivity(ActivityConsole.class).setup().get();
        RecyclerView today = console.findViewById(R.id.mRecyclerView);
        assertEquals(3, today.getAdapter().getItemCount());
        // Entries were written as first, second, third, so position 0 holds the last write and
        // position 2 the first.
        assertEquals("third", row(today, 0));
        assertEquals("first", row(today, 2));

        // The button leads to today's full log in ActivityLogfile.
        console.findViewById(R.id.showLog).performClick();
        Intent dayLog = shadowOf(console).getNextStartedActivity();
        assertEquals(ActivityLogfile.class.getName(), dayLog.getComponent().getClassName());
        // report_date is in yyyyMMdd form and is compared with today's date in the default locale.
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()), dayLog.getStringExtra("report_date"));
        ActivityLogfile logfile = Robolectric.buildActivity(ActivityLogfile.class, dayLog).setup().get();
        RecyclerView all = logfile.findViewById(R.id.mRecyclerView);
        assertEquals(3, all.getAdapter().getItemCount());
        assertEquals("third", row(all, 0));

        // A missing or unparsable date closes the day log with the error toast.
        for (Intent bad : new Intent[]{new Intent(), new Intent().putExtra("report_date", "bad")}) {
            // Cleared on each pass so the toast read below comes from this activity and not from
            // the previous pass.
            ShadowToast.reset();
            bad.setClass(console, ActivityLogfile.class);
            // Only create is run because the activity is expected to finish at once; idling the
            // main looper lets the toast appear.
            ActivityLogfile closed = Robolectric.buildActivity(ActivityLogfile.class, bad).create().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(closed.isFinishing());
            assertEquals(console.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast());
        }
    }
}
