/*
 * Builds an area, stacked-area or line chart from short URL parameters and returns it as PNG
 * bytes. render reads colours, labels, Y-range limits, size, legend flag, data provider and chart
 * type from the map, with a default for each. It then loads the dataset through the base class and
 * creates the chart for the requested type. Colours, gridlines, date domain axes, range overrides
 * and axis formats are applied before encoding. An unrecognised chart type produces no chart, and
 * the method returns null.
 */
package com.garletia.common.charts;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYLine3DRenderer;
import org.jfree.data.RangeType;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.ui.RectangleInsets;

public class GraphChartRenderer extends AbstractChartRenderer {

    public static final int DEFAULT_WIDTH = 800;
    public static final int DEFAULT_HEIGHT = 400;

    /**
     * Query-parameter names; series 3 to 9 use the same pattern, built as "s<n>c" and "s<n>o"
     * inside render.
     */
    protected static final String PARAM_SERIES_1_MAIN_COLOR = "s1c";
    protected static final String PARAM_SERIES_2_MAIN_COLOR = "s2c";
    protected static final String PARAM_SERIES_1_OUTLINE_COLOR = "s1o";
    protected static final String PARAM_SERIES_2_OUTLINE_COLOR = "s2o";

    protected static final String PARAM_BACKGROUND_COLOR = "bc";
    protected static final String PARAM_GRID_LINES_COLOR = "gc";

    protected static final String PARAM_X_AXIS_LABEL = "xl";
    protected static final String PARAM_Y_AXIS_LABEL = "yl";

    protected static final String PARAM_Y_RANGE_MIN = "yrmin";
    protected static final String PARAM_Y_RANGE_MAX = "yrmax";
    protected static final String PARAM_Y_RANGE_TYPE = "yrtype";

    protected static final String PARAM_WIDTH="xz";
    protected static final String PARAM_HEIGHT="yz";

    protected static final String PARAM_SHOW_LEGEND = "l";

    protected static final String PARAM_SERIES_PROVIDER_BEAN_NAME = "p";
    protected static final String PARAM_CHART_TYPE = "ct";
    protected static final String CHART_TYPE_AREA = "area";
    protected static final String CHART_TYPE_STACKED = "stacked";
    protected static final String CHART_TYPE_LINE = "line";

    public byte[] render(Map<String, String> params) throws IOException {

        // Nine colour slots per series. Slots 0 and 1 have built-in defaults; the others default
        // to -1, which the loop at 312 treats as "keep the renderer's own colour".
        final int SERIES_NUM = 9;

        int[] seriesColor = new int[SERIES_NUM];
        seriesColor[0] = toIntHex(params.get(PARAM_SERIES_1_MAIN_COLOR),10212091);
        seriesColor[1] = toIntHex(params.get(PARAM_SERIES_2_MAIN_COLOR),16713222);
        // For i = 2 this reads "s3c", and for i = 8 it reads "s9c".
        for (int i=2; i < SERIES_NUM; i++)
            seriesColor[i] = toIntHex(params.get("s"+(i+1)+"c"),-1);

        int[] seriesOutlineColor = new int[SERIES_NUM];
        seriesOutlineColor[0] = toIntHex(params.get(PARAM_SERIES_1_OUTLINE_COLOR),419242);
        seriesOutlineColor[1] = toIntHex(params.get(PARAM_SERIES_2_OUTLINE_COLOR),10289152);
        for (int i=2; i < SERIES_NUM; i++)
            seriesOutlineColor[i] = toIntHex(params.get("s"+(i+1)+"o"),-1);

        int backgroundColor = toIntHex(params.get(PARAM_BACKGROUND_COLOR),16777215);
        int gridColor = toIntHex(params.get(PARAM_GRID_LINES_COLOR),0);

        final String xLabel = MapUtils.getString(params, PARAM_X_AXIS_LABEL, "");
        final String yLabel = MapUtils.getString(params, PARAM_Y_AXIS_LABEL, "");

        Double yRangeMin = null;
        if (params.containsKey(PARAM_Y_RANGE_MIN)) { 
            // A non-numeric value throws NumberFormatException out of render, which the controller
            // turns into a 504.
            yRangeMin = Double.parseDouble(params.get(PARAM_Y_RANGE_MIN));
        }

        Double yRangeMax = null;
        if (params.containsKey(PARAM_Y_RANGE_MAX)) { 
            yRangeMax = Double.parseDouble(params.get(PARAM_Y_RANGE_MAX));
        }
        final String yRangeType = MapUtils.getString(params, PARAM_Y_RANGE_TYPE, null);

        // MapUtils falls back to the default when the key is missing or its value cannot be read
        // as a number.
        final int width = MapUtils.getIntValue(params, PARAM_WIDTH, DEFAULT_WIDTH);
        final int height = MapUtils.getIntValue(params, PARAM_HEIGHT, DEFAULT_HEIGHT);

        // A present value counts as true only when it reads as "true", ignoring case; any other
        // text hides the legend.
        final boolean showLegend = MapUtils.getBooleanValue(params, PARAM_SHOW_LEGEND, true);

        final String provider = MapUtils.getString(params, PARAM_SERIES_PROVIDER_BEAN_NAME, null);
        final String chartType = MapUtils.getString(params, PARAM_CHART_TYPE, CHART_TYPE_AREA);

        // Without a provider the chart is drawn from an empty dataset instead of failing.
        DefaultTableXYDataset ds = new DefaultTableXYDataset();
        if (provider != null) {
            ds = getDataset(provider, params);
        } 

        JFreeChart chart = null;
        if (CHART_TYPE_AREA.equals(chartType)) {
            // Area charts get outlines drawn around each filled region through the factory's
            // default XYAreaRenderer.
            chart = ChartFactory.createXYAreaChart("",
                    xLabel, 
                    yLabel,
                    ds,
                    PlotOrientation.VERTICAL,
                    showLegend, 
                    false,
                    false);
            ((XYAreaRenderer) chart.getXYPlot().getRenderer()).setOutline(true);
        } else if (CHART_TYPE_STACKED.equals(chartType)) {
            chart = ChartFactory.createStackedXYAreaChart("",
                    xLabel, 
                    yLabel,
                    ds,
                    PlotOrientation.VERTICAL,
                    showLegend,
                    false,
                    false);
        } else if (CHART_TYPE_LINE.equals(chartType)) {
            chart = ChartFactory.createXYLineChart("",
                    xLabel, 
                    yLabel,
                    ds,
                    PlotOrientation.VERTICAL,
                    showLegend,
                    false,
                    false);

            // Replaces the factory renderer before the colour loop below, so the series paints
            // land on this 3D line renderer, drawn with 2-pixel lines, visible shapes and a
            // 1-pixel depth offset.
            XYLine3DRenderer renderer = new XYLine3DRenderer();
            renderer.setDrawOutlines(true);
            renderer.setLinesVisible(true);
            renderer.setShapesVisible(true);
            renderer.setStroke(new BasicStroke(2.0f));
            renderer.setXOffset(1);
            renderer.setYOffset(1);
            chart.getXYPlot().setRenderer(renderer);
        }

        // chart stays null only when ct matched none of the three types.
        if (chart != null) {
            chart.setAntiAlias(true);
            chart.setBackgroundPaint(new Color(backgroundColor));
            // Only non-negative values are applied. The -1 default, or a value parsed from a hex
            // string with a minus sign, leaves that series on the renderer's colour.
            for (int i=0; i < SERIES_NUM; i++) {
                if (seriesColor[i] >= 0)
                    chart.getXYPlot().getRenderer().setSeriesPaint(i, new Color(seriesColor[i]));
                if (seriesOutlineColor[i] >= 0)
                    chart.getXYPlot().getRenderer().setSeriesOutlinePaint(i, new Color(seriesOutlineColor[i]));
            }

            chart.getXYPlot().setDomainGridlinePaint(new Color(gridColor));

            chart.getXYPlot().setRangeGridlinePaint(new Color(gridColor));

            // DateAxis reads X values as milliseconds since the epoch. Both domain axis slots, 0
            // and 1, are set.
            chart.getXYPlot().setDomainAxis(0, new DateAxis());
            chart.getXYPlot().setDomainAxis(1, new DateAxis());

            // A top inset of -15 pulls the plot upward into the space the empty title would use.
            chart.getXYPlot().setInsets(new RectangleInsets(-15, 0, 0, 10));

            ValueAxis rangeAxis = chart.getXYPlot().getRangeAxis();
            // A missing bound is taken from the current auto range. A max below the min is also
            // replaced. For example, with yrmin=10 alone and an auto range of 0..50, the axis
            // becomes 10..50, and yrmin=10 with yrmax=5 takes the auto upper bound as max.
            if (yRangeMin != null || yRangeMax != null) {
                if (yRangeMin == null) {
                    yRangeMin = rangeAxis.getRange().getLowerBound();
                }

                if (yRangeMax == null || yRangeMax < yRangeMin) {
                    yRangeMax = rangeAxis.getRange().getUpperBound();
                }

                rangeAxis.setRange(yRangeMin, yRangeMax);
            }

            // LENGTH of range is too low to be useful, so update with a dummy minimum size
            if (rangeAxis.getRange().getLength() < 0.01) {
                // A range shorter than 0.01, such as a flat series, is replaced by a positive-only
                // axis with unit ticks, a minimum span of 1 and the old label.
                NumberAxis numberAxis = new NumberAxis();
                numberAxis.setRangeType(RangeType.POSITIVE);
                numberAxis.setTickUnit(new NumberTickUnit(1));
                numberAxis.setAutoRangeMinimumSize(1);
                numberAxis.setLabel(rangeAxis.getLabel());
                chart.getXYPlot().setRangeAxis(numberAxis);
            }


            // yrtype selects one of the base class's format and tick-unit pairs and applies it to
            // the axis read at 328.
            if ("percentage".equals(yRangeType)) {
                ((NumberAxis)rangeAxis).setNumberFormatOverride(percentageFormat);
                rangeAxis.setStandardTickUnits(percentageUnits);
            } else if ("memory".equals(yRangeType)) {
                ((NumberAxis)rangeAxis).setNumberFormatOverride(byteFormat);
                rangeAxis.setStandardTickUnits(byteUnits);
            } else if ("time".equals(yRangeType)) {
                ((NumberAxis)rangeAxis).setNumberFormatOverride(timeFormat);
                rangeAxis.setStandardTickUnits(timeUnits);
            }
          
            // Draws the chart at the requested width and height and encodes it as PNG.
            return ChartUtilities.encodeAsPNG(chart.createBufferedImage(width, height));
        } else {
            return null;
        }
    }

}
