/*
 * Declares the server-side dashboard operations: reading global and per-server portlet
 * definitions, saving and deleting definitions, and reading and saving chart definitions.
 * Extending XsrfProtectedService means each call must carry an XSRF token, which the client sets
 * on the async proxy before calling.
 */
package com.garletia.console.client.dashboard;

import com.google.gwt.user.client.rpc.XsrfProtectedService;
import com.garletia.console.portlet.PortletDefinition;

import java.util.List;

import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemExistsException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

public interface RemoteDashboardService extends XsrfProtectedService
{

    List<PortletDefinition> getGlobalPortlets();

    List<PortletDefinition> getServerPortlets(String serverId);

    /**
     * Returns the id the saved definition receives; the client writes it back into the definition
     * it sent.
     */
    String save(PortletDefinition portlet) throws ItemNotFoundException, ItemExistsException;

    /**
     * Delete portlet by id
     * 
     * @param id portlet id
     * @throws ItemNotFoundException if no portlet found with given id
     */
    void delete(String id) throws ItemNotFoundException;

    List<ChartDefinition> getServerCharts(String serverId) throws RPCException, ItemNotFoundException;

    void saveCharts(List<ChartDefinition> charts, List<String> portletIds) throws RPCException, ItemNotFoundException;

    void saveCharts(List<ChartDefinition> charts) throws RPCException, ItemNotFoundException;

    List<ChartDefinition> getPortletCharts(String portletId) throws RPCException, ItemNotFoundException;

}
