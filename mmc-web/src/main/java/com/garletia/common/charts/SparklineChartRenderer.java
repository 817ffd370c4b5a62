/*
 * Draws a small line chart with no visible axes, gridlines, crosshairs, legend or border, and
 * returns it as PNG bytes. render reads series colours, background, size and provider from the
 * parameter map. It loads the dataset through the base class, or uses an empty one when no
 * provider is given. It then assembles the plot, renderer and chart by hand and encodes them at
 * the requested size.
 */
package com.garletia.common.charts;

import java.awt.Color;
import java.awt.geom.Ellipse2D;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.ui.RectangleInsets;

public class SparklineChartRenderer extends AbstractChartRenderer {

	public static final int DEFAULT_WIDTH = 200;
	public static final int DEFAULT_HEIGHT = 50;

	protected static final String PARAM_SERIES_1_MAIN_COLOR = "s1c";
	protected static final String PARAM_SERIES_2_MAIN_COLOR = "s2c";
	protected static final String PARAM_SERIES_1_OUTLINE_COLOR = "s1o";
	protected static final String PARAM_SERIES_2_OUTLINE_COLOR = "s2o";

	protected static final String PARAM_BACKGROUND_COLOR = "bc";
	protected static final String PARAM_GRID_LINES_COLOR = "gc";

	protected static final String PARAM_WIDTH="xz";
	protected static final String PARAM_HEIGHT="yz";

	protected static final String PARAM_SHOW_LEGEND = "l";
	protected static final String PARAM_SERIES_PROVIDER_BEAN_NAME = "p";

	public byte[] render(final Map<String,String> params) throws IOException {
		// Nine colour slots. Slots 0 and 1 have defaults, and slots 2 to 8 default to -1 and are
		// skipped at 468.
		final int SERIES_NUM = 9;
		
		int[] seriesColor = new int[SERIES_NUM];
		seriesColor[0] = toIntHex(params.get(PARAM_SERIES_1_MAIN_COLOR),93334);
		seriesColor[1] = toIntHex(params.get(PARAM_SERIES_2_MAIN_COLOR),7368816);
		for (int i=2; i < SERIES_NUM; i++)
			seriesColor[i] = toIntHex(params.get("s"+(i+1)+"c"),-1);

		int backgroundColor = toIntHex(params.get(PARAM_BACKGROUND_COLOR),16777215);
		int width = MapUtils.getIntValue(params, PARAM_WIDTH, DEFAULT_WIDTH);
		int height = MapUtils.getIntValue(params, PARAM_HEIGHT, DEFAULT_HEIGHT);

		// The defaults are restored only when both dimensions are zero. For example, xz=0&yz=0
		// gives 200x50, while xz=0 alone keeps a zero width.
		if (width == 0 && height == 0) {
			width = DEFAULT_WIDTH;
			height = DEFAULT_HEIGHT;
		}

		final String provider = MapUtils.getString(params, PARAM_SERIES_PROVIDER_BEAN_NAME, null);

		DefaultTableXYDataset ds = new DefaultTableXYDataset();
		if (provider != null) {
			ds = getDataset(provider, params);
		}

		// The X axis is hidden and auto-ranged without forcing zero, so the line spans only the
		// data's own X extent.
		NumberAxis x = new NumberAxis();
		x.setTickLabelsVisible(false);
		x.setTickMarksVisible(false);
		x.setAxisLineVisible(false);
		x.setNegativeArrowVisible(false);
		x.setPositiveArrowVisible(false);
		x.setVisible(false);
		x.setAutoRange(true);
		x.setAutoRangeIncludesZero(false);

		// autoRangeIncludesZero is left at NumberAxis's default of true here, so the Y scale
		// starts from zero unlike the X axis.
		NumberAxis y = new NumberAxis();
		y.setTickLabelsVisible(false);
		y.setTickMarksVisible(false);
		y.setAxisLineVisible(false);
		y.setNegativeArrowVisible(false);
		y.setPositiveArrowVisible(false);
		y.setVisible(false);
		y.setAutoRange(true);

		XYPlot plot = new XYPlot();
		// Negative top and left insets trim the plot's margin on those edges.
		plot.setInsets(new RectangleInsets(-1, -1, 0, 0));
		plot.setDataset(ds);
		plot.setDomainAxis(x);
		plot.setDomainGridlinesVisible(false);
		plot.setDomainCrosshairVisible(false);
		plot.setRangeGridlinesVisible(false);
		plot.setRangeCrosshairVisible(false);
		plot.setRangeAxis(y);

		// LINES mode joins points with lines; series 0 is also given a circle of 2 pixels across
		// as its shape.
		StandardXYItemRenderer renderer = new StandardXYItemRenderer(StandardXYItemRenderer.LINES);
		renderer.setSeriesShape(0, new Ellipse2D.Double(-1,-1,2,2));
		plot.setRenderer(renderer);

		// The final false creates the chart without a legend.
		JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
		chart.setBorderVisible(false);

		chart.setBackgroundPaint(new Color(backgroundColor));
		// Only non-negative colours are applied, so the -1 defaults leave series 3 to 9 on the
		// renderer's own paints.
		for (int i=0; i < SERIES_NUM; i++) {
			if (seriesColor[i] >= 0)
				renderer.setSeriesPaint(i, new Color(seriesColor[i]));
		}

		// Renders the chart at the chosen size and encodes the image as PNG bytes.
		return ChartUtilities.encodeAsPNG(chart.createBufferedImage(width, height));
	}
}
