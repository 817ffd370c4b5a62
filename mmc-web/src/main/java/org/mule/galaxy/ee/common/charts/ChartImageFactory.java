package org.mule.galaxy.ee.common.charts;

import org.mule.galaxy.ee.common.dto.ChartDefinition;

/**
 * Makes the image that draws a chart definition for a server (null: for the chart's own destination).
 */
public interface ChartImageFactory {

    /**
     * A null serverId keeps the destination stored in the chart definition.
     */
    AbstractChartImage createChartImage(ChartDefinition chartDefinition, String serverId);
}
