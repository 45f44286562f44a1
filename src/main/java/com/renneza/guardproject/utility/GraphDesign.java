/*
 * Builds achartengine renderers for two chart styles, a sidebar chart and a console chart, each
 * returned as a fresh multiple-series renderer holding one series renderer. Both start from the
 * same bare base, with grid, legend, axes, labels, zoom and pan off and the Y axis starting at 0,
 * and from the same accent-colored line with unfilled circle points. They differ only in theme
 * colors, point stroke, the fill color around the line and the console's selectable buffer.
 */
package com.renneza.guardproject.utility;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.renneza.guardproject.R;

import org.achartengine.chart.PointStyle;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

@SuppressWarnings("unused")
public class GraphDesign {
    public static XYMultipleSeriesRenderer Sidebar(final Context context){
        XYMultipleSeriesRenderer mRenderer = GraphDesign.getBasicMultipleRenderer(context);
        // Margins and axes take the activity background color and the fill is transparent, so the
        // sidebar chart shows as a bare line on the screen's background.
        mRenderer.setMarginsColor(Utility.getColorAttribute(context, R.attr.backgroundActivity));
        mRenderer.setAxesColor(Utility.getColorAttribute(context, R.attr.backgroundActivity));
        mRenderer.addSeriesRenderer(getCSidebarXYRenderer(context));
        return mRenderer;
    }

    public static XYMultipleSeriesRenderer Console(final Context context) {
        XYMultipleSeriesRenderer mRenderer = GraphDesign.getBasicMultipleRenderer(context);
        mRenderer.setMarginsColor(Utility.getColorAttribute(context, R.attr.backgroundGraph));
        mRenderer.setAxesColor(Utility.getColorAttribute(context, R.attr.backgroundCardView));
        mRenderer.addSeriesRenderer(getConsoleXYRenderer(context));
        // Only console charts set a selectable buffer, 30, the radius around points within which a
        // touch selects them.
        mRenderer.setSelectableBuffer(30);
        return mRenderer;
    }

    private static XYMultipleSeriesRenderer getBasicMultipleRenderer(final Context context) {
        final XYMultipleSeriesRenderer xyMultipleSeriesRenderer = new XYMultipleSeriesRenderer();

        // The chart area is not painted with a background color; each style sets only its margin
        // color.
        xyMultipleSeriesRenderer.setApplyBackgroundColor(false);
        xyMultipleSeriesRenderer.setShowGrid(false);
        xyMultipleSeriesRenderer.setShowLegend(false);
        xyMultipleSeriesRenderer.setZoomEnabled(false, false);
        xyMultipleSeriesRenderer.setPanEnabled(false, false);
        xyMultipleSeriesRenderer.setShowAxes(false);
        xyMultipleSeriesRenderer.setMargins(new int[]{-1, -1, -1, -1});
        xyMultipleSeriesRenderer.setYLabels(0);
        xyMultipleSeriesRenderer.setXLabels(0);
        // Pins the Y axis floor at 0 so every series is drawn from a zero baseline.
        xyMultipleSeriesRenderer.setYAxisMin(0);

        return xyMultipleSeriesRenderer;
    }

    private static XYSeriesRenderer getBasicXYRenderer(final Context context) {
        final XYSeriesRenderer xySeriesRenderer = new XYSeriesRenderer();
        xySeriesRenderer.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        xySeriesRenderer.setPointStyle(PointStyle.CIRCLE);
        xySeriesRenderer.setFillPoints(false);
        xySeriesRenderer.setLineWidth(5f);
        xySeriesRenderer.setPointStrokeWidth(1f);
        return xySeriesRenderer;
    }

    private static XYSeriesRenderer getConsoleXYRenderer(final Context context) {
        final XYSeriesRenderer renderer = getBasicXYRenderer(context);
        // Replaces the base stroke of 1 with 10, so console points get a much thicker outline than
        // sidebar points.
        renderer.setPointStrokeWidth(10f);
        // BOUNDS_ALL fills the area bounded by the line, here with the graph background color.
        XYSeriesRenderer.FillOutsideLine fillOutsideLine = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
        fillOutsideLine.setColor(Utility.getColorAttribute(context, R.attr.backgroundGraph));
        renderer.addFillOutsideLine(fillOutsideLine);
        return renderer;
    }

    private static XYSeriesRenderer getCSidebarXYRenderer(final Context context) {
        final XYSeriesRenderer renderer = getBasicXYRenderer(context);
        XYSeriesRenderer.FillOutsideLine fillOutsideLine = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
        fillOutsideLine.setColor(ContextCompat.getColor(context, android.R.color.transparent));
        renderer.addFillOutsideLine(fillOutsideLine);
        return renderer;
    }
}
