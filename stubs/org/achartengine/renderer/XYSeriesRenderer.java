// Stand-in for the AChartEngine library (not served by any registry here): only the members Chart calls,
// plus the getter GraphicalActivity reads.
package org.achartengine.renderer;

import android.graphics.Color;

import java.io.Serializable;

public class XYSeriesRenderer implements Serializable {

	private static final long serialVersionUID = 1L;

	private int color = Color.BLUE;

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}
}
