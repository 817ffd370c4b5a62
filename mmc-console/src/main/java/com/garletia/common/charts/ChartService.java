/*
 * Declares how chart definitions are listed per server, per list of servers and per portlet, and
 * how a single definition is saved, deleted or fetched by id.
 */
package com.garletia.common.charts;

import java.util.List;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.ee.common.dto.ChartDefinition;

public interface ChartService
{

    List<ChartDefinition> getServerCharts(String serverId);

    List<ChartDefinition> getServersCharts(List<String> serverId);

    List<ChartDefinition> getPortletCharts(String portletId);

    void delete(String id);

    void save(ChartDefinition chart) throws DuplicateItemException, NotFoundException;

    ChartDefinition get(String id) throws NotFoundException;

}
