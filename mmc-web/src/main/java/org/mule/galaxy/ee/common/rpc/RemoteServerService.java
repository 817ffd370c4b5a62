/*
 * Synchronous GWT RPC contract for the server-management console, and every call needs an XSRF
 * token. It covers listing and grouping servers, registering new ones, editing per-group console
 * permissions, suggesting servers by prefix, reading memory pools and JMX data, and feeding
 * dashboard portlets. Every method may throw RPCException. List views page with a start index plus
 * a limit and return GXT PagingLoadResult objects that carry the slice along with its offset and
 * total length. The async counterpart must keep these methods in the same shape, overloads
 * included, for GWT to pair the two interfaces.
 */
package org.mule.galaxy.ee.common.rpc;

import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.XsrfProtectedService;
import com.garletia.mmc.Server;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.GroupConsolePermissions;
import org.mule.galaxy.ee.common.dto.MemoryPool;
import org.mule.galaxy.ee.common.dto.PairingException;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerGroupsAndPermissions;
import org.mule.galaxy.ee.common.dto.ServerHealthPortletInfo;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

public interface RemoteServerService extends XsrfProtectedService {

    public PagingLoadResult<Server> getServers(int start, int limit) throws RPCException;
    /**
     * Same paging as above, but scoped by a group id.
     */
    public PagingLoadResult<Server> getServers(String groupId, int start, int limit) throws RPCException;

    public Server getServer(String serverId) throws ItemNotFoundException, RPCException;
    public String saveServerGroup(ServerGroup group) throws ItemNotFoundException, RPCException;
    public boolean deleteServerGroup(String id) throws RPCException;
    public List<ServerGroup> getServerGroups(boolean includeAllGroup) throws RPCException;
    /**
     * Registers the server at one address into a group with the given roles and returns a String;
     * pairing failures surface as PairingException.
     */
    public String register(String address, String groupId, List<String> roles) throws RPCException, ItemNotFoundException, PairingException;
    /**
     * Bulk form that takes a map of servers plus shared roles and returns a map from String to
     * Exception, so individual failures can come back as values.
     */
    public Map<String, Exception> register(Map<String, String> servers, List<String> roles) throws RPCException, ItemNotFoundException, PairingException;
    public void saveServer(Server s) throws RPCException;
    public ServerGroupsAndPermissions getServerGroupsAndPermissions() throws RPCException;
    public GroupConsolePermissions getPermissions(String groupId) throws RPCException, ItemNotFoundException;
    public void savePermissions(GroupConsolePermissions permissions) throws RPCException, ItemNotFoundException;
  

    /**
     * The wildcard return type lets implementations return a list of any ServerTypeDestination
     * subtype.
     */
    public List<? extends ServerTypeDestination> suggestServers(String prefix, int maxResults) throws RPCException;
    public List<? extends ServerTypeDestination> suggestServersAndNodes(String prefix, int maxResults) throws RPCException;

    /**
     * Each of the six calls from here down to getJmxAttributes is scoped to one server by its id.
     */
    public List<MemoryPool> getMemoryPools(String serverId) throws RPCException;
    public void adviseGarbageCollection(String serverId) throws RPCException;
    public void adviseFinalization(String serverId) throws RPCException;
    public List<String> getJmxDomains(String serverId) throws RPCException;
    /**
     * The types line up in a chain: a domain from getJmxDomains fits here, and an MBean name from
     * this set fits getJmxAttributes.
     */
    public Set<String> getMBeansForDomain(String serverId, String domain) throws RPCException;
    public Map<String, String> getJmxAttributes(String serverId, String mbean) throws RPCException;

    public Server getServerOverviewPortlet(String serverId) throws RPCException;
    // TODO: combine these 4 methods somehow
    public ServerHealthPortletInfo getServerHealthPortlet(List<String> groupIds, int start, int limit) throws RPCException;
    /**
     * Takes a list of server ids and pages the deployments across them with startIndex and limit.
     */
    public PagingLoadResult<Deployment> getDeploymentPortlet(List<String> serverIds, int startIndex, int limit) throws RPCException;
    public PagingLoadResult<Deployment> getServerDeploymentPortlet(String serverId, int startIndex, int limit) throws RPCException;
    /**
     * This is the only portlet call without paging arguments, so the server alone decides the
     * contents of the returned page.
     */
    public PagingLoadResult<Deployment> getClusterDeploymentPortlet(String clusterId) throws RPCException;
}
