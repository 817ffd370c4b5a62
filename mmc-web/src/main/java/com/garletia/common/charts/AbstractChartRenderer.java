/*
 * Shared base for the PNG chart renderers. The constructor builds tick-unit sets for percentage,
 * byte and time axes, and subclasses pass those units and their number formats to JFreeChart axes.
 * getDataset loads chart data from one of two statistics services, which must be injected through
 * the setters first. sanitizeHttpRequestMap turns a servlet parameter map into the single-valued
 * map that render expects.
 */
package com.garletia.common.charts;

import com.garletia.common.agent.stats.StatisticsService;
import com.garletia.common.charts.format.ByteFormat;
import com.garletia.common.charts.format.PercentageFormat;
import com.garletia.common.charts.format.TimeFormat;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.XYSeries;
import org.mule.galaxy.NotFoundException;

public abstract class AbstractChartRenderer {

	protected final NumberFormat percentageFormat= new PercentageFormat();
	protected final TickUnits percentageUnits = new TickUnits();

	protected final NumberFormat byteFormat= new ByteFormat();
	protected final TickUnits byteUnits = new TickUnits();
	/**
	 * Upper bound for the byte tick loop: log2(64e9) is about 35.9 and rounds to 36, so the loop
	 * runs i = 1..35 and adds units 1, 2, 4 up to 2^34.
	 */
	protected static final double MAX_BYTE_SIZE=64000000000d;

	protected final NumberFormat timeFormat = new TimeFormat();
	protected final TickUnits timeUnits = new TickUnits();
	/**
	 * Upper bound for the one-second time ticks: 30000 ms is 30 s, so the second loop adds units
	 * from 1000 to 29000 ms.
	 */
	protected static final long MAX_TIME_MILLIS=30000;

	// For local usage only
	private StatisticsService statisticsService;
	// For using aggregate stats service
	private AggregateStatisticsService aggregateStatisticsService;


	public AbstractChartRenderer() {

		percentageUnits.add(new NumberTickUnit(25, percentageFormat));
		percentageUnits.add(new NumberTickUnit(50, percentageFormat));
		percentageUnits.add(new NumberTickUnit(75, percentageFormat));
		percentageUnits.add(new NumberTickUnit(100, percentageFormat));

		// bytes doubles on each pass while i only counts passes; the unit added is always the
		// value before doubling, so the first unit is 1.
		for (long i=1, bytes=1; i < Math.round(Math.log(MAX_BYTE_SIZE) / Math.log(2)); i++, bytes = 2 * bytes) {
			byteUnits.add(new NumberTickUnit(bytes, byteFormat));
		}

		// Adds units at 1x, 10x, 100x and 1000x for i from 1 to 9, covering 1 to 9000.
		for (int i=1; i < 10; i++) {
			timeUnits.add(new NumberTickUnit(i, timeFormat));
			timeUnits.add(new NumberTickUnit(i * 10, timeFormat));
			timeUnits.add(new NumberTickUnit(i * 100, timeFormat));
			timeUnits.add(new NumberTickUnit(i * 1000, timeFormat));
		}

		for (int i=1; i < TimeUnit.MILLISECONDS.toSeconds(MAX_TIME_MILLIS); i++) {
			timeUnits.add(new NumberTickUnit(TimeUnit.SECONDS.toMillis(i), timeFormat));
		}
	}

	/**
	 * With an "aggregate" parameter, its value and the provider are passed to the aggregate
	 * service; otherwise the local service answers for the provider alone. In both cases each
	 * series is capped at 30 items, so JFreeChart drops the oldest points once a series grows past
	 * that.
	 */
	protected DefaultTableXYDataset getDataset(final String provider, final Map<String,String> params) {
		if (params.containsKey("aggregate")) {
			try {
				DefaultTableXYDataset dataset = aggregateStatisticsService.getDataset(params.get("aggregate"), provider, params);
				for (int i=0; i < dataset.getSeriesCount(); i++) {
					XYSeries series = dataset.getSeries(i);
					series.setMaximumItemCount(30);
				}

				return dataset;
			} catch (NotFoundException e) {
				// NotFoundException is checked, so it is wrapped to leave the method signature
				// free of it.
				throw new RuntimeException(e);
			}
		} else {
			DefaultTableXYDataset dataset = statisticsService.getDataset(provider, params);
			for (int i=0; i < dataset.getSeriesCount(); i++) {
				XYSeries series = dataset.getSeries(i);
				series.setMaximumItemCount(30);
			}
			return dataset;
		}
	}

	public StatisticsService getStatisticsService() {
		return statisticsService;
	}

	public void setStatisticsService(StatisticsService statisticsService) {
		this.statisticsService = statisticsService;
	}

	public void setAggregateStatisticsService(AggregateStatisticsService aggregateStatisticsService) {
		this.aggregateStatisticsService = aggregateStatisticsService;
	}

	/**
	 * Returns PNG-encoded image bytes built from the single-valued parameter map.
	 */
	public abstract byte[] render(Map<String, String> params) throws IOException;

	/**
	 * Keeps only the first value of each request parameter, and maps a parameter with no values to
	 * an empty string. For example, {"p": ["cpu", "mem"]} becomes {"p": "cpu"}.
	 */
	public Map<String, String> sanitizeHttpRequestMap(Map<String, String[]> requestMap) {
		Map<String, String> params = new HashMap<String, String>();
		for (Iterator<Map.Entry<String, String[]>> it = requestMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String[]> entry = it.next();
			String[] value = entry.getValue();
			params.put(entry.getKey(), value.length == 0 ? "" : value[0]);
		}
		return params;
	}

	/**
	 * Parses a hex colour with an optional leading '#'. For example, "#ff0000" gives 16711680. A
	 * null, non-hex or out-of-int-range value makes parseInt throw NumberFormatException, which
	 * yields defaultValue.
	 */
	protected static int toIntHex(final String num, final int defaultValue) {
		try {
			final String tmp = (num != null && num.startsWith("#") ? num.substring(1) : num);
			return Integer.parseInt(tmp, 16);
		} catch (NumberFormatException nfe) {
			return defaultValue;
		}
	}
}
