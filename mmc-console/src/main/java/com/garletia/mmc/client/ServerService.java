/*
 * Declares the remote calls for individual servers and server groups. They cover paged listing and
 * lookup, registration by pairing key, group and permission management, name suggestions, memory
 * pools, garbage collection and finalization requests, JMX browsing and dashboard portlet data.
 * Every method declares RPCException, and some also declare ItemNotFoundException or
 * PairingException.
 */
package com.garletia.mmc.client;

import com.extjs.gxt.ui.client.data.PagingLoadResult;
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

public interface ServerService {

   PagingLoadResult<Server> getServers(int start, int limit) throws RPCException;

   /**
    * The same paging as above, limited to one group id.
    */
   PagingLoadResult<Server> getServers(String groupId, int start, int limit) throws RPCException;

   Server getServer(String serverId) throws ItemNotFoundException, RPCException;

   String saveServerGroup(ServerGroup serverGroup) throws ItemNotFoundException, RPCException;

   boolean deleteServerGroup(String id) throws RPCException;

   List<ServerGroup> getServerGroups(boolean flatten) throws RPCException;

   /**
    * Single registration returns a String; the map overload below registers many at once and
    * reports exceptions per entry in its returned map.
    */
   String register(String url, String pairingKey, List<String> groups)
         throws RPCException, ItemNotFoundException, PairingException;

   Map<String, Exception> register(Map<String, String> keys, List<String> groups)
         throws RPCException, ItemNotFoundException, PairingException;

   void saveServer(Server server) throws RPCException;

   ServerGroupsAndPermissions getServerGroupsAndPermissions() throws RPCException;

   GroupConsolePermissions getPermissions(String pageId) throws RPCException, ItemNotFoundException;

   void savePermissions(GroupConsolePermissions perm) throws RPCException, ItemNotFoundException;

   /**
    * Both suggest calls take a query string and a limit, and return a list of
    * ServerTypeDestination subtypes.
    */
   List<? extends ServerTypeDestination> suggestServers(String query, int limit)
         throws RPCException;

	List<? extends ServerTypeDestination> suggestServersAndNodes(String query, int limit) throws RPCException;

   List<MemoryPool> getMemoryPools(String serverId) throws RPCException;

   void adviseGarbageCollection(String serverId) throws RPCException;

   void adviseFinalization(String serverId) throws RPCException;

   List<String> getJmxDomains(String serverId) throws RPCException;

   /**
    * Each JMX call is scoped by serverId; a domain name selects beans here, and a bean name
    * selects attributes in getJmxAttributes.
    */
   Set<String> getMBeansForDomain(String serverId, String domain) throws RPCException;

   Map<String, String> getJmxAttributes(String serverId, String beanName)
         throws RPCException;

   Server getServerOverviewPortlet(String serverId) throws RPCException;

   ServerHealthPortletInfo getServerHealthPortlet(List<String> destinations, int start, int limit)
         throws RPCException;

   PagingLoadResult<Deployment> getDeploymentPortlet(List<String> destinations, int start, int limit)
         throws RPCException;
   
   PagingLoadResult<Deployment> getServerDeploymentPortlet(String destination, int start, int limit) throws RPCException;
   
   /**
    * Unlike the other deployment portlet calls, it takes no start or limit.
    */
   PagingLoadResult<Deployment> getClusterDeploymentPortlet(String destination) throws RPCException;

}
