// Stand-in for the AChartEngine library (not served by any registry here): only the members Chart calls.
package org.achartengine;

import android.content.Context;
import android.content.Intent;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

	static final String EXTRA_DATASET = "org.achartengine.dataset";
	static final String EXTRA_RENDERER = "org.achartengine.renderer";
	static final String EXTRA_FORMAT = "org.achartengine.format";

	/**
	 * Intent for GraphicalActivity carrying the dataset, the renderer and the SimpleDateFormat
	 * pattern of the date labels.
	 */
	public static Intent getTimeChartIntent(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String format) {
		Intent intent = new Intent(context, GraphicalActivity.class);
		intent.putExtra(EXTRA_DATASET, dataset);
		intent.putExtra(EXTRA_RENDERER, renderer);
		intent.putExtra(EXTRA_FORMAT, format);
		return intent;
	}
}
