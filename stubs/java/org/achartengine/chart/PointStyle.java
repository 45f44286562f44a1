/*
 * Plain stand-in for AChartEngine 1.1 (org.achartengine), which is not served to this build. Only the
 * members the app calls: the renderers keep their settings, and GraphicalView draws each series as a
 * line in its series renderer's colour, scaled to the view.
 */
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
