/*
 * Plain stand-in for AChartEngine 1.1 (org.achartengine), which is not served to this build. Only the
 * members the app calls: the renderers keep their settings, and GraphicalView draws each series as a
 * line in its series renderer's colour, scaled to the view.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.TreeMap;

public class XYSeries {
    private final String title;
    /** Kept in x order, as the library does. */
    private final TreeMap<Double, Double> values = new TreeMap<>();

    public XYSeries(String title) {
        this.title = title;
    }

    public synchronized void add(double x, double y) {
        values.put(x, y);
    }

    public synchronized int getItemCount() {
        return values.size();
    }

    public synchronized double getX(int index) {
        return new ArrayList<>(values.keySet()).get(index);
    }

    public synchronized double getY(int index) {
        return new ArrayList<>(values.values()).get(index);
    }

    public synchronized double getMinX() {
        return values.isEmpty() ? 0 : values.firstKey();
    }

    public synchronized double getMaxX() {
        return values.isEmpty() ? 0 : values.lastKey();
    }

    public synchronized double getMinY() {
        double min = Double.MAX_VALUE;
        for (double y : values.values()) min = Math.min(min, y);
        return values.isEmpty() ? 0 : min;
    }

    public synchronized double getMaxY() {
        double max = -Double.MAX_VALUE;
        for (double y : values.values()) max = Math.max(max, y);
        return values.isEmpty() ? 0 : max;
    }
}
