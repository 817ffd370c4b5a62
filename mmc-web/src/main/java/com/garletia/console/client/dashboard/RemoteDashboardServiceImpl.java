/*
 * Serves the console's dashboard requests by handing each one to an injected DashboardService and
 * returning its result unchanged. Portlet and chart operations share that one service field, so
 * setDashboardService must run before any other method, or the call fails with a
 * NullPointerException.
 */
package com.garletia.console.client.dashboard;

import com.garletia.common.client.DashboardService;
import com.garletia.console.portlet.PortletDefinition;

import java.util.List;

import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemExistsException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

public class RemoteDashboardServiceImpl implements RemoteDashboardService {

    /**
     * Set only through setDashboardService and read by every delegating method.
     */
    private DashboardService dashboardService;

    @Override
    public void delete(String portletDefinitionId) throws ItemNotFoundException
    {
        dashboardService.delete(portletDefinitionId);
    }

    @Override
    public List<PortletDefinition> getGlobalPortlets() {
        return dashboardService.getGlobalPortlets();
    }

    @Override
    public List<PortletDefinition> getServerPortlets(String serverId) {
        return dashboardService.getServerPortlets(serverId);
    }

    @Override
    public String save(PortletDefinition definition) throws ItemNotFoundException, ItemExistsException {
        dashboardService.save(definition);
        // The id is read after the service call, so the caller gets whatever id the definition
        // holds once save returns.
        return definition.getId();
    }

    @Override
    public List<ChartDefinition> getServerCharts(String serverId) throws RPCException, ItemNotFoundException {
        return dashboardService.getServerCharts(serverId);
    }

    @Override
    public List<ChartDefinition> getPortletCharts(String portletId) throws RPCException, ItemNotFoundException {
        return dashboardService.getPortletCharts(portletId);
    }

    @Override
    public void saveCharts(List<ChartDefinition> charts, List<String> removeChartIds) throws RPCException,
            ItemNotFoundException {
        dashboardService.saveCharts(charts, removeChartIds);
    }

    @Override
    public void saveCharts(List<ChartDefinition> charts) throws RPCException, ItemNotFoundException {
        // Passes null rather than an empty list for the chart ids to remove, so how null is
        // handled depends on the service's two-argument saveCharts.
        saveCharts(charts, null);
    }

    public DashboardService getDashboardService() {
        return dashboardService;
    }

    public void setDashboardService(DashboardService dashboardService) {
        this.dashboardService = dashboardService;
    }


}
