/*
 * Console dashboard operations for the current user's portlet definitions, both global and per
 * server, and for chart definitions per server or per portlet. The two-argument saveCharts can
 * also delete charts by id in the same call.
 */
package com.garletia.common.client;

import com.garletia.console.portlet.PortletDefinition;

import java.util.List;

import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemExistsException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

public interface DashboardService {

    List<PortletDefinition> getGlobalPortlets();

    List<PortletDefinition> getServerPortlets(String serverId);

    String save(PortletDefinition definition) throws ItemNotFoundException, ItemExistsException;

    void delete(String portletDefinitionId) throws ItemNotFoundException;

    List<ChartDefinition> getServerCharts(String serverId) throws RPCException, ItemNotFoundException;

    /**
     * In DashboardServiceImpl, the ids in removeChartIds are deleted before the charts are saved;
     * a null list skips deletion, which is what the one-argument form passes.
     */
    void saveCharts(List<ChartDefinition> charts, List<String> removeChartIds) throws RPCException, ItemNotFoundException;

    void saveCharts(List<ChartDefinition> charts) throws RPCException, ItemNotFoundException;

    List<ChartDefinition> getPortletCharts(String portletId) throws RPCException, ItemNotFoundException;

}
