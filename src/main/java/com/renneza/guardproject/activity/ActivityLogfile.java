/*
 * Shows the log entries of a single day's statistics in a scrolling list. The day comes from the
 * report_date extra in yyyyMMdd form; any failure shows an error toast and closes the screen.
 */
package com.renneza.guardproject.activity;

import android.os.Bundle;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.guardproject.BaseActivity;
import com.renneza.guardproject.R;
import com.renneza.guardproject.utility.Statistics;
import com.renneza.guardproject.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.Locale;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

public class ActivityLogfile extends BaseActivity {

    private void setupRecyclerView(Statistics.Statistic statistic) {
        RecyclerView view = findViewById(R.id.mRecyclerView);
        view.setLayoutManager(new LinearLayoutManager(this));
        view.setHasFixedSize(true);
        // The list shows the logfile entries of the statistic loaded for the given day.
        view.setAdapter(new ActivityConsole.LogfileAdapter(this, statistic.logfile, false));
        OverScrollDecoratorHelper.setUpOverScroll(view, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recyclerview);

        try {
            String date = getIntent().getStringExtra("report_date");
            // A null or empty date is thrown as an exception so it takes the same error path as a
            // failed parse.
            if (date == null || date.isEmpty())
                throw new NullPointerException("missing information");

            Utility.ToolbarUtility.setup(this, getString(R.string.header_logs_all));
            // The date is parsed with the device's default locale before the statistic for that
            // day is looked up.
            setupRecyclerView(Statistics.get(this, new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).parse(date)));
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
