/*
 * Plain stand-in for AChartEngine 1.1 (org.achartengine), which is not served to this build. Only the
 * members the app calls: the renderers keep their settings, and GraphicalView draws each series as a
 * line in its series renderer's colour, scaled to the view.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Series i is drawn with series renderer i; x spans the width, y runs from the renderer's
     * y minimum (or the data's) at the bottom to the data's maximum at the top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = Math.min(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
        for (int s = 0; s < count; s++) {
            XYSeries series = dataset.getSeriesAt(s);
            if (series.getItemCount() == 0) continue;
            XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(s);
            float inset = seriesRenderer.getLineWidth() / 2f;
            float width = getWidth() - 2 * inset;
            float height = getHeight() - 2 * inset;

            double minX = series.getMinX();
            double maxX = series.getMaxX();
            double minY = renderer.isMinYSet() ? renderer.getYAxisMin() : series.getMinY();
            double maxY = Math.max(series.getMaxY(), minY);
            double spanX = maxX > minX ? maxX - minX : 1;
            double spanY = maxY > minY ? maxY - minY : 1;

            path.reset();
            for (int i = 0; i < series.getItemCount(); i++) {
                float x = inset + (float) ((series.getX(i) - minX) / spanX * width);
                float y = inset + height - (float) ((series.getY(i) - minY) / spanY * height);
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            paint.setColor(seriesRenderer.getColor());
            paint.setStrokeWidth(seriesRenderer.getLineWidth());
            canvas.drawPath(path, paint);
        }
    }
}
