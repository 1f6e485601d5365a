// Stand-in for the AChartEngine library (not served by any registry here): only the members Chart calls,
// plus the getters GraphicalActivity reads.
package org.achartengine.renderer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
	private String chartTitle = "";
	/**
	 * The y range defaults to 0 to 100 here, while the library leaves it unset and derives it from
	 * the data.
	 */
	private double yAxisMin = 0;
	private double yAxisMax = 100;

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public void setChartTitle(String title) {
		chartTitle = title;
	}

	public void setYAxisMin(double min) {
		yAxisMin = min;
	}

	public void setYAxisMax(double max) {
		yAxisMax = max;
	}

	public int getSeriesRendererCount() {
		return renderers.size();
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	public String getChartTitle() {
		return chartTitle;
	}

	public double getYAxisMin() {
		return yAxisMin;
	}

	public double getYAxisMax() {
		return yAxisMax;
	}
}
