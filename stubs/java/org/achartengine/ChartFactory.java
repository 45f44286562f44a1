/*
 * Plain stand-in for AChartEngine 1.1 (org.achartengine), which is not served to this build. Only the
 * members the app calls: the renderers keep their settings, and GraphicalView draws each series as a
 * line in its series renderer's colour, scaled to the view.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
    private ChartFactory() {
    }

    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        return new GraphicalView(context, dataset, renderer);
    }
}
