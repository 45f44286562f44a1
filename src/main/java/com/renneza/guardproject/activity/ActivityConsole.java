/*
 * Shows the block history and today's log: onResume rebuilds a 31-point line chart from
 * Statistics.get for each day and lists today's log through LogfileAdapter in preview mode. A
 * touch listener on the chart stores the finger's x position in touchX, and the click listener
 * that follows turns it into a day, so both listeners share that field and the click relies on the
 * touch having been seen first. Every way to a full log goes through openLogfile, which passes
 * only the day to ActivityLogfile.
 */
package com.renneza.guardproject.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.guardproject.CheckActivity;
import com.renneza.guardproject.R;
import com.renneza.guardproject.utility.GraphDesign;
import com.renneza.guardproject.utility.Statistics;
import com.renneza.guardproject.utility.Utility;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The protection console: the blocks of the last 31 days as a graph (real counts with pro, like
 * the sidebar's graph), today's log, newest first, and the way to a day's full log in
 * ActivityLogfile: the button opens today's, a tap on the graph the day under the finger.
 */
public class ActivityConsole extends CheckActivity {
    /**
     * Extra key under which openLogfile passes the chosen day as a yyyyMMdd string.
     */
    public static final String EXTRA_REPORT_DATE = "report_date";
    /**
     * Number of chart points, indexed 0 to DAYS - 1, so DAYS - 1 - x turns a point into days back
     * from today.
     */
    private static final int DAYS = 31;

    private LinearLayout graph;
    private RecyclerView mRecyclerView;
    private TextView mEmpty;
    /**
     * X position in pixels of the last touch down or up on the chart, written by the touch
     * listener and read by the click listener.
     */
    private float touchX;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_console);
        Utility.ToolbarUtility.setup(this, getString(R.string.sidebar_menu_title_protectionconsole));

        graph = findViewById(R.id.graph);
        mEmpty = findViewById(R.id.mEmpty);
        mRecyclerView = findViewById(R.id.mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The pro hint is shown only without pro, and tapping it opens ActivityInApp.
        findViewById(R.id.proConsole).setVisibility(hasPro ? View.GONE : View.VISIBLE);
        findViewById(R.id.proConsole).setOnClickListener(view -> startActivity(new Intent(this, ActivityInApp.class)));
        findViewById(R.id.showLog).setOnClickListener(view -> openLogfile(new Date()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every return, so entries written meanwhile show up.
        updateGraph();
        // Statistics.get never gives a null log here: a day with nothing stored comes back as an
        // empty Statistic, and a stored day without a log gets an empty list, so isEmpty is safe.
        List<Statistics.Logfile> today = Statistics.get(this, new Date()).logfile;
        mEmpty.setVisibility(today.isEmpty() ? View.VISIBLE : View.GONE);
        mRecyclerView.setAdapter(new LogfileAdapter(this, today, true));
    }

    /**
     * Point x = 30 is today and x = 0 the day 30 days ago; without pro every point is 0.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void updateGraph() {
        // updateGraph runs on every onResume, so the old chart is removed first; otherwise the
        // charts would pile up in the layout.
        graph.removeAllViews();

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        XYSeries series = new XYSeries("");
        for (int x = 0; x < DAYS; x++) {
            // Example: x = 0 reads daysAgo(30), x = 30 reads daysAgo(0), today; each point is one
            // stored-day read, so a refresh with pro reads 31 records.
            series.add(x, hasPro ? Statistics.get(this, daysAgo(DAYS - 1 - x)).getBlockAmount() : 0);
        }
        dataset.addSeries(series);

        GraphicalView chartView = ChartFactory.getLineChartView(this, dataset, GraphDesign.Console(this));
        chartView.setOnTouchListener((view, event) -> {
            // Records the position but returns false, so the event is not consumed and the view
            // still runs its click handling, which then reads touchX.
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP)
                touchX = event.getX();
            return false;
        });
        chartView.setOnClickListener(view -> {
            // Maps the touch across the width onto points 0 to 30: with a width of 600 px, touchX
            // 300 gives round(0.5 * 30) = 15, the day 15 days ago, and touchX 600 gives 30, today;
            // a width of 0 opens today instead of dividing by zero.
            int point = view.getWidth() > 0 ? Math.round(touchX / view.getWidth() * (DAYS - 1)) : DAYS - 1;
            // Clamps the point into 0 to 30 in case the recorded x lies outside the view.
            point = Math.max(0, Math.min(DAYS - 1, point));
            openLogfile(daysAgo(DAYS - 1 - point));
        });
        graph.addView(chartView);
    }

    private Date daysAgo(int days) {
        // Keeps the current time of day and steps back whole calendar days; only the day part is
        // used afterwards.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -days);
        return calendar.getTime();
    }

    private void openLogfile(Date day) {
        Intent intent = new Intent(this, ActivityLogfile.class);
        // Only the day is handed on, formatted as yyyyMMdd; the time of day is dropped.
        intent.putExtra(EXTRA_REPORT_DATE, new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(day));
        startActivity(intent);
    }

    /**
     * Log entries in the order of the list (a day's log is stored newest first): the time in the
     * user's format and the event. A preview holds only the PREVIEW_SIZE newest entries.
     */
    public static class LogfileAdapter extends RecyclerView.Adapter<LogfileAdapter.EventHolder> {
        public static final int PREVIEW_SIZE = 10;
        private final Context context;
        private final List<Statistics.Logfile> entries;
        private final boolean preview;

        public LogfileAdapter(Context context, List<Statistics.Logfile> entries, boolean preview) {
            this.context = context;
            this.entries = entries;
            this.preview = preview;
        }

        @NonNull
        @Override
        public EventHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new EventHolder(LayoutInflater.from(context).inflate(R.layout.adapter_console_events, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull EventHolder holder, int position) {
            Statistics.Logfile entry = entries.get(position);
            // Only the time of day is shown, in the format the user picked in the system settings.
            holder.mTime.setText(android.text.format.DateFormat.getTimeFormat(context).format(entry.getDate()));
            holder.mEvent.setText(entry.getEntry());
        }

        @Override
        public int getItemCount() {
            // A preview caps the count, so with 25 entries only positions 0 to 9 are bound, the
            // ten newest, and with 3 entries all 3 are.
            return preview ? Math.min(PREVIEW_SIZE, entries.size()) : entries.size();
        }

        static class EventHolder extends RecyclerView.ViewHolder {
            private final TextView mTime, mEvent;

            EventHolder(View itemView) {
                super(itemView);
                mTime = itemView.findViewById(R.id.mTime);
                mEvent = itemView.findViewById(R.id.mEvent);
            }
        }
    }
}
