/*
 * Async client contract that GWT pairs with RemoteServerService. Each method takes the synchronous
 * method's parameters followed by an AsyncCallback, returns void, and delivers either the result
 * or the failure to that callback. Primitive results are boxed, so deleteServerGroup's boolean
 * arrives as a Boolean, and calls with no result use AsyncCallback<Void>. No exceptions are
 * declared here because failures reach onFailure instead. Overloads such as getServers and
 * register must stay matched one-to-one with the synchronous interface.
 */
package org.mule.galaxy.ee.common.rpc;

import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.XsrfProtectedServiceAsync;
import com.garletia.mmc.Server;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.GroupConsolePermissions;
import org.mule.galaxy.ee.common.dto.MemoryPool;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerGroupsAndPermissions;
import org.mule.galaxy.ee.common.dto.ServerHealthPortletInfo;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;

public interface RemoteServerServiceAsync extends XsrfProtectedServiceAsync {

    /**
     * start and limit pick the page, and the callback receives a GXT PagingLoadResult holding that
     * slice.
     */
    public void getServers(int start, int limit, AsyncCallback<PagingLoadResult<Server>> servers);
    public void getServers(String groupId, int start, int limit, AsyncCallback<PagingLoadResult<Server>> servers);

    public void getServer(String serverId, AsyncCallback<Server> server);
    public void saveServerGroup(ServerGroup group, AsyncCallback<String> res);
    public void deleteServerGroup(String id, AsyncCallback<Boolean> res);
    public void getServerGroups(boolean includeAllGroup, AsyncCallback<List<ServerGroup>> list);
    public void register(String address, String groupId, List<String> roles, AsyncCallback<String> callback);
    /**
     * The callback receives the map from String to Exception, so each exception value in it must
     * be serializable for GWT RPC.
     */
    public void register(Map<String, String> servers, List<String> roles, AsyncCallback<Map<String, Exception>> callback);
    /**
     * Raw callback for a call whose synchronous form returns void; on success it receives null.
     */
    public void saveServer(Server s, AsyncCallback callback);
    public void getServerGroupsAndPermissions(AsyncCallback<ServerGroupsAndPermissions> callback);
    public void getPermissions(String groupId, AsyncCallback<GroupConsolePermissions> callback);
    public void savePermissions(GroupConsolePermissions permissions, AsyncCallback callback);

    public void suggestServers(String prefix, int maxResults, AsyncCallback<List<ServerTypeDestination>> callback);
    public void suggestServersAndNodes(String prefix, int maxResults, AsyncCallback<List<ServerTypeDestination>> callback);

    public void getMemoryPools(String serverId, AsyncCallback<List<MemoryPool>> memoryPools);
    /**
     * Void callbacks receive null on success, so only a failure carries information.
     */
    public void adviseGarbageCollection(String serverId, AsyncCallback<Void> nothing);
    public void adviseFinalization(String serverId, AsyncCallback<Void> nothing);
    public void getJmxDomains(String serverId, AsyncCallback<List<String>> domains);
    public void getMBeansForDomain(String serverId, String domain, AsyncCallback<Set<String>> mbeans);
    public void getJmxAttributes(String serverId, String mbean, AsyncCallback<Map<String, String>> attributes);

    public void getServerOverviewPortlet(String serverId, AsyncCallback<Server> server);
    /**
     * The paging arguments pass unchanged into the synchronous getServerHealthPortlet, and the
     * whole ServerHealthPortletInfo arrives in one callback.
     */
    public void getServerHealthPortlet(List<String> groupId, int start, int limit, AsyncCallback<ServerHealthPortletInfo> callback);
    public void getDeploymentPortlet(List<String> groupId, int startIndex, int limit, AsyncCallback<PagingLoadResult<Deployment>> callback);
    public void getServerDeploymentPortlet(String serverId, int startIndex, int limit, AsyncCallback<PagingLoadResult<Deployment>> callback);
    public void getClusterDeploymentPortlet(String clusterId, AsyncCallback<PagingLoadResult<Deployment>> callback);

}
