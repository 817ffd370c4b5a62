package org.mule.galaxy.ee.common.charts;

import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.user.client.ui.Widget;

/**
 * Holds a chart in a page: the chart fills the container, shows its tool tip, and is drawn again at the new size
 * whenever the container is resized.
 */
public class ChartContainer extends LayoutContainer {

    private final Chart chart;

    /**
     * Wraps a single chart whose widget fills the container through FitLayout.
     */
    public ChartContainer(Chart chart) {
        super(new FitLayout());
        this.chart = chart;
        addStyleName("chart-container");
        // Starting size only, until the parent layout resizes the container.
        setSize(300, 200);
        Widget widget = chart.asWidget();
        widget.setTitle(chart.getToolTipText());
        add(widget);
    }

    public Chart getChart() {
        return chart;
    }

    @Override
    protected void onResize(int width, int height) {
        super.onResize(width, height);
        // The widget is sized before refresh so that the redraw uses the new dimensions.
        chart.asWidget().setPixelSize(width, height);
        chart.refresh();
    }
}
