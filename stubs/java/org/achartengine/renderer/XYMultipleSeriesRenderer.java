/*
 * Plain stand-in for AChartEngine 1.1 (org.achartengine), which is not served to this build. Only the
 * members the app calls: the renderers keep their settings, and GraphicalView draws each series as a
 * line in its series renderer's colour, scaled to the view.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps chart settings, but GraphicalView reads back only the series renderer list and the y-axis
 * minimum. Margins, colours, grid, legend, axes, labels, zoom and pan are stored and never
 * applied, unlike AChartEngine, which draws or handles them.
 */
public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<>();
    private int marginsColor;
    private int axesColor = Color.LTGRAY;
    private int selectableBuffer = 15;
    private boolean applyBackgroundColor;
    private boolean showGrid;
    private boolean showLegend = true;
    private boolean zoomXEnabled = true;
    private boolean zoomYEnabled = true;
    private boolean panXEnabled = true;
    private boolean panYEnabled = true;
    private boolean showAxes = true;
    private int[] margins = new int[]{20, 30, 10, 20};
    private int yLabels = 5;
    private int xLabels = 5;
    private double yAxisMin = Double.MAX_VALUE;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        seriesRenderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return seriesRenderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return seriesRenderers.get(index);
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public void setAxesColor(int color) {
        axesColor = color;
    }

    public void setSelectableBuffer(int buffer) {
        selectableBuffer = buffer;
    }

    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public void setZoomEnabled(boolean enabledX, boolean enabledY) {
        zoomXEnabled = enabledX;
        zoomYEnabled = enabledY;
    }

    public void setPanEnabled(boolean enabledX, boolean enabledY) {
        panXEnabled = enabledX;
        panYEnabled = enabledY;
    }

    public void setShowAxes(boolean showAxes) {
        this.showAxes = showAxes;
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public void setYLabels(int yLabels) {
        this.yLabels = yLabels;
    }

    public void setXLabels(int xLabels) {
        this.xLabels = xLabels;
    }

    public double getYAxisMin() {
        return yAxisMin;
    }

    public void setYAxisMin(double min) {
        yAxisMin = min;
    }

    public boolean isMinYSet() {
        return yAxisMin != Double.MAX_VALUE;
    }
}
