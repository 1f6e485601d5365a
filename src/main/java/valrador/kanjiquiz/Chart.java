package valrador.kanjiquiz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import org.achartengine.ChartFactory;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.ArrayList;

/**
 * Builds the time chart of the stored percentages of one quiz type, oldest result first.
 */
public class Chart {

	/**
	 * Returns the intent that shows the chart, or null when the type has no stored results. The
	 * caller starts the intent.
	 */
	public Intent execute(Context context, int type) {
		DBAdapter db = new DBAdapter(context);
		db.open();
		ArrayList<ChartResult> results;
		try {
			results = db.getChartResults(type);
		} finally {
			db.close();
		}
		if (results == null || results.isEmpty()) {
			return null;
		}

		TimeSeries series = new TimeSeries("Results (%)");
		for (ChartResult cr : results) {
			series.add(cr.getDate(), cr.getPercent());
		}
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		dataset.addSeries(series);

		XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
		seriesRenderer.setColor(Color.BLUE);
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		renderer.addSeriesRenderer(seriesRenderer);
		renderer.setChartTitle("Quiz results");
		renderer.setYAxisMin(0);
		renderer.setYAxisMax(100);

		return ChartFactory.getTimeChartIntent(context, dataset, renderer, "dd/MM/yy");
	}
}
