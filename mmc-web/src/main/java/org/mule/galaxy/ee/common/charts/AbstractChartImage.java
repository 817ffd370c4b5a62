package org.mule.galaxy.ee.common.charts;

import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.ui.Image;

/**
 * A chart drawn by the console server as a PNG image. Subclasses say what to draw by adding to
 * {@link #urlBuilder()}; the image of a server's chart asks for that server's statistics, that of an aggregate
 * chart for the statistics of all the servers behind the aggregate id (a cluster, a chart over a group).
 */
public abstract class AbstractChartImage extends Image implements Chart {

    /** Path, under the module base URL, of the controller that draws full-size charts. */
    public static final String GRAPH_PATH = "../handler/chart.png";

    /** Path, under the module base URL, of the controller that draws sparklines. */
    public static final String SPARKLINE_PATH = "../handler/sparkline.png";

    /**
     * A null id adds neither the "serverId" nor the "aggregate" parameter.
     */
    private final String serverId;
    private final boolean aggregate;
    private boolean sparkline;
    private int sparklineWidth;
    private int sparklineHeight;

    protected AbstractChartImage(String serverId, boolean aggregate) {
        this.serverId = serverId;
        this.aggregate = aggregate;
        setStyleName("chart-image");
    }

    public String getServerId() {
        return serverId;
    }

    public boolean isAggregate() {
        return aggregate;
    }

    /** The URL of the chart: the path, the server (or aggregate) and a time stamp, so no cached image is shown. */
    protected ChartBuilder urlBuilder() {
        // The path follows the sparkline flag at the time of the build, e.g. base +
        // "../handler/chart.png?serverId=s1&ts=…".
        ChartBuilder builder = new ChartBuilder(GWT.getModuleBaseURL() + (sparkline ? SPARKLINE_PATH : GRAPH_PATH));
        if (serverId != null) {
            if (aggregate) {
                builder.aggregate(serverId);
            } else {
                builder.server(serverId);
            }
        }
        if (sparkline) {
            builder.size(sparklineWidth, sparklineHeight);
        }
        // "ts" goes last and changes on every build, so the browser fetches a new image.
        return builder.param("ts", String.valueOf(System.currentTimeMillis()));
    }

    /** Turns this chart into a sparkline of the given size and loads it. */
    public AbstractChartImage sparkline(int width, int height) {
        // The image loads at once here, which is why onLoad skips sparklines.
        sparkline = true;
        sparklineWidth = width;
        sparklineHeight = height;
        setPixelSize(width, height);
        refresh();
        return this;
    }

    public void refresh() {
        setUrl(urlBuilder().build());
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        // Full-size charts load when they are attached, not at construction.
        if (!sparkline) {
            refresh();
        }
    }

    public abstract String getToolTipText();

    /**
     * Builds the query of a chart image; parameter names are those the server's chart renderers read.
     */
    public class ChartBuilder {

        private final StringBuilder url;
        /**
         * The first parameter gets '?', and every later one gets '&'.
         */
        private boolean first = true;

        protected ChartBuilder(String path) {
            url = new StringBuilder(path);
        }

        public ChartBuilder param(String name, String value) {
            // The value is encoded; the name is appended as given.
            return encodedParam(name, URL.encodeQueryString(value));
        }

        private ChartBuilder encodedParam(String name, String encodedValue) {
            url.append(first ? '?' : '&').append(name).append('=').append(encodedValue);
            first = false;
            return this;
        }

        public ChartBuilder server(String id) {
            return param("serverId", id);
        }

        public ChartBuilder aggregate(String id) {
            return param("aggregate", id);
        }

        /** The statistics provider that gives the chart's series. */
        public ChartBuilder provider(String provider) {
            return param("p", provider);
        }

        /**
         * The parameter of the provider's series: the flow or thread pool they are about, as the chart classes give
         * it, encoded for the query (AbstractFlowChartImage.getFlowIdAsString encodes the flow id).
         */
        public ChartBuilder seriesParam(String value) {
            return encodedParam("sp", value);
        }

        public ChartBuilder size(int width, int height) {
            // For example, size(300, 200) adds "xz=300&yz=200".
            return param("xz", String.valueOf(width)).param("yz", String.valueOf(height));
        }

        /** The size the image has on the page now (nothing when it is not shown yet). */
        public ChartBuilder currentSize() {
            int width = getOffsetWidth();
            int height = getOffsetHeight();
            return width > 0 && height > 0 ? size(width, height) : this;
        }

        public ChartBuilder legend() {
            return param("l", "true");
        }

        public ChartBuilder noLegend() {
            return param("l", "false");
        }

        public ChartBuilder legendLabels(String... labels) {
            for (int i = 0; i < labels.length; i++) {
                // Labels are numbered from 1: "s1l", "s2l", and so on.
                param("s" + (i + 1) + "l", labels[i]);
            }
            return this;
        }

        /** How the y axis is labelled: "percentage", "memory" or "time". */
        public ChartBuilder yRangeType(String type) {
            return param("yrtype", type);
        }

        public ChartBuilder yRangeMax(long max) {
            return param("yrmax", String.valueOf(max));
        }

        public String build() {
            return url.toString();
        }
    }
}
