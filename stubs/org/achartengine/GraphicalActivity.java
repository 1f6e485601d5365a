// Stand-in for the AChartEngine library (not served by any registry here): shows the chart that
// ChartFactory.getTimeChartIntent describes, drawn by one plain View.
package org.achartengine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Unlike the library's GraphicalActivity, which shows the chart object from its intent in a
 * GraphicalView, this stub reads the dataset, renderer and date pattern that the stub ChartFactory
 * puts in the extras and draws them with its own ChartView, so its look proves nothing about the
 * library's charts.
 */
public class GraphicalActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		XYMultipleSeriesDataset dataset =
				(XYMultipleSeriesDataset) intent.getSerializableExtra(ChartFactory.EXTRA_DATASET);
		XYMultipleSeriesRenderer renderer =
				(XYMultipleSeriesRenderer) intent.getSerializableExtra(ChartFactory.EXTRA_RENDERER);
		String format = intent.getStringExtra(ChartFactory.EXTRA_FORMAT);
		setContentView(new ChartView(this, dataset, renderer, new SimpleDateFormat(format)));
	}

	/**
	 * Title on top, y labels on the left, date labels under the x axis, each series as dots joined
	 * by lines in its renderer's colour, and the series titles as a legend at the bottom.
	 */
	private static class ChartView extends View {

		private static final int Y_STEPS = 5;
		private static final int X_LABELS = 4;

		private final XYMultipleSeriesDataset dataset;
		private final XYMultipleSeriesRenderer renderer;
		private final SimpleDateFormat dateFormat;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		ChartView(Context context, XYMultipleSeriesDataset dataset,
				XYMultipleSeriesRenderer renderer, SimpleDateFormat dateFormat) {
			super(context);
			this.dataset = dataset;
			this.renderer = renderer;
			this.dateFormat = dateFormat;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float dp = getResources().getDisplayMetrics().density;
			float textSize = 14 * dp;
			canvas.drawColor(Color.WHITE);
			paint.setTextSize(textSize);
			paint.setStrokeWidth(dp);
			paint.setColor(Color.BLACK);

			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(renderer.getChartTitle(), getWidth() / 2f, 2 * textSize, paint);

			// Time range over all points.
			long minT = Long.MAX_VALUE;
			long maxT = Long.MIN_VALUE;
			for (int s = 0; s < dataset.getSeriesCount(); s++) {
				TimeSeries series = dataset.getSeriesAt(s);
				for (int i = 0; i < series.getItemCount(); i++) {
					minT = Math.min(minT, series.getX(i).getTime());
					maxT = Math.max(maxT, series.getX(i).getTime());
				}
			}
			if (minT > maxT) {
				minT = maxT = System.currentTimeMillis();
			}

			float halfDate = paint.measureText(dateFormat.format(new Date(maxT))) / 2;
			float left = Math.max(paint.measureText("0000") + 8 * dp, halfDate + 4 * dp);
			float right = getWidth() - halfDate - 8 * dp;
			float top = 3 * textSize;
			float bottom = getHeight() - 4 * textSize;
			double yMin = renderer.getYAxisMin();
			double yMax = renderer.getYAxisMax();
			if (yMax <= yMin) {
				yMax = yMin + 1;
			}

			// Axes, y labels with light grid lines, and date labels.
			canvas.drawLine(left, top, left, bottom, paint);
			canvas.drawLine(left, bottom, right, bottom, paint);
			paint.setTextAlign(Paint.Align.RIGHT);
			for (int i = 0; i <= Y_STEPS; i++) {
				float y = bottom - (bottom - top) * i / Y_STEPS;
				long value = Math.round(yMin + (yMax - yMin) * i / Y_STEPS);
				paint.setColor(Color.BLACK);
				canvas.drawText(String.valueOf(value), left - 4 * dp, y + textSize / 3, paint);
				if (i > 0) {
					paint.setColor(Color.LTGRAY);
					canvas.drawLine(left, y, right, y, paint);
				}
			}
			paint.setColor(Color.BLACK);
			paint.setTextAlign(Paint.Align.CENTER);
			int labels = (minT == maxT) ? 1 : X_LABELS;
			for (int i = 0; i < labels; i++) {
				long t = (labels == 1) ? minT : minT + (maxT - minT) * i / (labels - 1);
				float x = xOf(t, minT, maxT, left, right);
				canvas.drawLine(x, bottom, x, bottom + 4 * dp, paint);
				canvas.drawText(dateFormat.format(new Date(t)), x, bottom + 1.5f * textSize, paint);
			}

			// Series: lines between consecutive points, a dot on each point, title as legend.
			paint.setTextAlign(Paint.Align.LEFT);
			float legendX = left;
			for (int s = 0; s < dataset.getSeriesCount(); s++) {
				TimeSeries series = dataset.getSeriesAt(s);
				XYSeriesRenderer sr = (s < renderer.getSeriesRendererCount())
						? renderer.getSeriesRendererAt(s) : new XYSeriesRenderer();
				paint.setColor(sr.getColor());
				paint.setStrokeWidth(2 * dp);
				float prevX = 0;
				float prevY = 0;
				for (int i = 0; i < series.getItemCount(); i++) {
					float x = xOf(series.getX(i).getTime(), minT, maxT, left, right);
					double v = Math.max(yMin, Math.min(yMax, series.getY(i)));
					float y = (float) (bottom - (bottom - top) * (v - yMin) / (yMax - yMin));
					if (i > 0) {
						canvas.drawLine(prevX, prevY, x, y, paint);
					}
					canvas.drawCircle(x, y, 3 * dp, paint);
					prevX = x;
					prevY = y;
				}
				String title = (series.getTitle() == null) ? "" : series.getTitle();
				canvas.drawText(title, legendX, getHeight() - textSize, paint);
				legendX += paint.measureText(title) + 16 * dp;
			}
		}

		private static float xOf(long t, long minT, long maxT, float left, float right) {
			if (maxT == minT) {
				return (left + right) / 2;
			}
			return left + (right - left) * (t - minT) / (float) (maxT - minT);
		}
	}
}
