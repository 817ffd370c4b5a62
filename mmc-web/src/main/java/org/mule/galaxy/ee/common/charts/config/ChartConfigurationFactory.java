/*
 * Turns a chart definition into a configuration renderer, with one method for the plain renderer
 * type and another for the aggregate type.
 */
package org.mule.galaxy.ee.common.charts.config;

import org.mule.galaxy.ee.common.dto.ChartDefinition;

public interface ChartConfigurationFactory {

    ConfigurableChartRenderer createChartConfigRenderer(ChartDefinition chartDefinition);

    ConfigurableAggregateChartRenderer createAggregateChartConfigRenderer(ChartDefinition chartDefinition);
}
