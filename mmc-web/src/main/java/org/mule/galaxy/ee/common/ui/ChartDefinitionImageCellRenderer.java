/*
 * Renders each grid row's ChartDefinition bean as a small sparkline image sized to its column.
 * render picks the server id for the chart, asks the ChartImageFactory for an image through the
 * overridable getImageFromFactory hook, and sizes it to the column width minus 10 pixels by the
 * configured height. When building the chart throws IllegalArgumentException, the cell shows that
 * exception's HTML-encoded message instead.
 */
package org.mule.galaxy.ee.common.ui;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.Format;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;

import org.mule.galaxy.ee.common.charts.AbstractChartImage;
import org.mule.galaxy.ee.common.charts.ChartImageFactory;
import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;

public class ChartDefinitionImageCellRenderer implements GridCellRenderer<BeanModel> {

    protected ChartImageFactory chartFactory;

    /**
     * Sparkline height in pixels used by the constructors that take no height.
     */
    protected static final int DEFAULT_HEIGHT = 30;
    protected int height;
    /**
     * Holds the most recently rendered image; every render call replaces it, so this one field is
     * shared by all rows drawn with this renderer.
     */
    protected AbstractChartImage image;
    /**
     * Fallback server id, possibly null, used when the chart's destination does not name a
     * specific server or cluster.
     */
    private String serverId;

    public ChartDefinitionImageCellRenderer(ChartImageFactory chartFactory, String serverId) {
        this(chartFactory, serverId, DEFAULT_HEIGHT);
    }

    public ChartDefinitionImageCellRenderer(ChartImageFactory chartFactory) {
        this(chartFactory, null, DEFAULT_HEIGHT);
    }

    public ChartDefinitionImageCellRenderer(ChartImageFactory chartFactory, int height) {
        this(chartFactory, null, height);
    }

    public ChartDefinitionImageCellRenderer(ChartImageFactory chartFactory, String serverId, int height) {
        this.chartFactory = chartFactory;
        this.height = height;
        this.serverId = serverId;
    }


    public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
                         ListStore<BeanModel> store, Grid<BeanModel> grid) {

        ChartDefinition chartDef = model.getBean();

        try {

            String id = chartDef.getServerTypeDestination().getId();
            // Only server and cluster destinations carry an id that can replace the fallback, and
            // the id all names no single target. For example a CLUSTER destination with id c1
            // draws for c1, while id all keeps serverId.
            boolean setServerId = chartDef.getServerTypeDestination().getDestinationType().equals(
                    ServerTypeDestination.DestinationType.SERVER) ||

            chartDef.getServerTypeDestination().getDestinationType().equals(ServerTypeDestination.DestinationType.CLUSTER);

            String chartServerId = serverId;
            if (setServerId && id != null && !id.equals("all")) {
                chartServerId = chartDef.getServerTypeDestination().getId();
            }

            image = getImageFromFactory(chartDef, chartServerId);
            // With a 200-pixel column and the default height the sparkline is 190 by 30 pixels.
            image.sparkline(grid.getColumnModel().getColumnWidth(colIndex) - 10, height);

            return image;

        } catch (IllegalArgumentException e) {
            return Format.htmlEncode(e.getMessage());
        }
    }

    /**
     * Subclasses can override this to build the image in another way.
     */
    protected AbstractChartImage getImageFromFactory(ChartDefinition chartDef, String serverId) {
        return chartFactory.createChartImage(chartDef, serverId);
    }

}
