// Stand-in for the AChartEngine library (not served by any registry here): only the members Chart calls,
// plus the getters GraphicalActivity reads.
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeSeries implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String title;
	private final List<Date> dates = new ArrayList<Date>();
	private final List<Double> values = new ArrayList<Double>();

	public TimeSeries(String title) {
		this.title = title;
	}

	public void add(Date x, double y) {
		dates.add(x);
		values.add(y);
	}

	public String getTitle() {
		return title;
	}

	public int getItemCount() {
		return dates.size();
	}

	public Date getX(int index) {
		return dates.get(index);
	}

	public double getY(int index) {
		return values.get(index);
	}
}
