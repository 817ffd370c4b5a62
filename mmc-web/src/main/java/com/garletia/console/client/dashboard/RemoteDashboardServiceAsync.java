/*
 * Asynchronous counterpart used by the client: each method mirrors one in RemoteDashboardService,
 * and the result or exception arrives through the final AsyncCallback argument. The GWT-generated
 * proxy also implements HasRpcToken, which is why callers cast it to set the XSRF token.
 */
package com.garletia.console.client.dashboard;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.XsrfProtectedServiceAsync;
import com.garletia.console.portlet.PortletDefinition;

import java.util.List;

import org.mule.galaxy.ee.common.dto.ChartDefinition;

public interface RemoteDashboardServiceAsync extends XsrfProtectedServiceAsync
{

    void getGlobalPortlets(AsyncCallback<List<PortletDefinition>> callback);

    void getServerPortlets(String serverId, AsyncCallback<List<PortletDefinition>> callback);

    void save(PortletDefinition portlet, AsyncCallback<String> callback);

    void delete(String id, AsyncCallback callback);

    void getServerCharts(String serverId, AsyncCallback<List<ChartDefinition>> callback);

    void getPortletCharts(String portletId, AsyncCallback<List<ChartDefinition>> callback);

    void saveCharts(List<ChartDefinition> charts, AsyncCallback callback);

    void saveCharts(List<ChartDefinition> charts, List<String> portletIds, AsyncCallback callback);

}
