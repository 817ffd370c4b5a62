/*
 * Dashboard service that hands portlet definitions to PortletDefinitionDao and charts to
 * ChartService. Reads pass the current user so results are scoped to them, and saves overwrite
 * each item's user id with the current user's id first. DAO and chart-service exceptions are
 * mapped to ItemExistsException, ItemNotFoundException or RPCException for the client.
 */
package com.garletia.common.client;

import com.garletia.common.charts.ChartService;
import com.garletia.console.dashboard.PortletDefinitionDao;
import com.garletia.console.portlet.PortletDefinition;

import java.util.List;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.util.SecurityUtils;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemExistsException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

public class DashboardServiceImpl implements DashboardService {

    private PortletDefinitionDao portletDefinitionDao;
    private ChartService chartService;

    @Override
    public void delete(String portletDefinitionId) throws ItemNotFoundException {
        portletDefinitionDao.delete(portletDefinitionId);
    }

    @Override
    public List<PortletDefinition> getGlobalPortlets() {
        // The current user from SecurityUtils is passed to the DAO along with the request.
        return portletDefinitionDao.getGlobalPortlets(SecurityUtils.getCurrentUser());
    }

    @Override
    public List<PortletDefinition> getServerPortlets(String serverId) {
        return portletDefinitionDao.getServerPortlets(serverId, SecurityUtils.getCurrentUser());
    }
    
    @Override
    public String save(PortletDefinition definition) throws ItemNotFoundException, ItemExistsException {
        try {
            // Any user id the caller set is replaced with the current user's id before saving.
            definition.setUserId(SecurityUtils.getCurrentUser().getId());
            portletDefinitionDao.save(definition);
        } catch (DuplicateItemException e) {
            throw new ItemExistsException();
        } catch (NotFoundException e) {
            throw new ItemNotFoundException();
        }
        // Returns the definition's id as read after save.
        return definition.getId();
    }

    @Override
    public List<ChartDefinition> getServerCharts(String serverId) throws RPCException, ItemNotFoundException {
        return chartService.getServerCharts(serverId);
    }
    
    @Override
    public List<ChartDefinition> getPortletCharts(String portletId) throws RPCException, ItemNotFoundException {
        return chartService.getPortletCharts(portletId);
    }
    
    @Override
    public void saveCharts(List<ChartDefinition> charts, List<String> removeChartIds) throws RPCException, ItemNotFoundException {
        try {
            // Deletions run before saves; a null list, as passed by the one-argument overload,
            // skips them.
            if (removeChartIds != null) {
                for (String id : removeChartIds) {
                    chartService.delete(id);
                }
            }
            // The current user is looked up again for each chart; an exception stops the loop at
            // the failing chart.
            for (ChartDefinition d : charts) {
                d.setUserId(SecurityUtils.getCurrentUser().getId());
                chartService.save(d);
            }
        } catch (DuplicateItemException e) {
            // A duplicate becomes a generic RPCException that keeps the cause, while
            // NotFoundException becomes ItemNotFoundException, which does not.
            throw new RPCException("Could not save charts.", e);
        } catch (NotFoundException e) {
            throw new ItemNotFoundException();
        }
    }

    @Override
    public void saveCharts(List<ChartDefinition> charts) throws RPCException, ItemNotFoundException {
        // Same as the two-argument form with no charts removed.
        saveCharts(charts, null);
    }
    
    public void setPortletDefinitionDao(PortletDefinitionDao portletDefinitionDao) {
        this.portletDefinitionDao = portletDefinitionDao;
    }

    public void setChartService(ChartService chartService) {
        this.chartService = chartService;
    }

}
