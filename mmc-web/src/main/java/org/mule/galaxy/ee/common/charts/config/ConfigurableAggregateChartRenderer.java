/*
 * Chart configuration renderer that is also told when a server or a server group is selected.
 */
package org.mule.galaxy.ee.common.charts.config;

import org.mule.galaxy.ee.common.dto.ServerTypeDestination;

public interface ConfigurableAggregateChartRenderer extends ConfigurableChartRenderer
{
    void onServerSelection(ServerTypeDestination selectedServer);

    void onServerGroupSelection(ServerTypeDestination selectedServerGroup);
}
