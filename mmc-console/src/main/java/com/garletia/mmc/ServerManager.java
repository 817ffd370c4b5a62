/*
 * Defines the operations on managed servers: lookup by several keys, registration and removal,
 * restart and stop, server-group management, paged queries of servers by group, and access checks.
 * Only signatures are given here, so the declared exceptions are the whole error contract callers
 * can rely on.
 */
package com.garletia.mmc;

import com.garletia.common.server.restart.RestartStrategy;
import com.garletia.discovery.ServerIdentifier;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.GalaxyException;
import org.mule.galaxy.Item;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.PropertyException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.ee.common.dto.PairingException;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.query.QueryException;
import org.mule.galaxy.query.SearchResults;
import org.mule.galaxy.security.AccessException;

public interface ServerManager {

    boolean isServerUp(String serverId);

    /**
     * The batch restart declares no exceptions, while restarting one server at once may throw
     * AccessException.
     */
    void restartServers(List<String> serverIds);

    void restartServerNow(String serverId) throws AccessException;

    /**
     * Replaces the restart strategy used by the restart operations.
     */
    void setRestartStrategy(RestartStrategy strategy);

    /**
     * The overload taking a boolean lets callers choose whether property data is loaded.
     */
    Server getServer(String id) throws NotFoundException, RegistryException, AccessException;

    Server getServerByName(String name, boolean includeDetails)
        throws NotFoundException, RegistryException, AccessException, IOException;

    /**
     * Returns the saved Server, and it can fail with MalformedURLException; saveServerOnly returns
     * nothing.
     */
    Server saveServer(Server server) throws MalformedURLException, NotFoundException,
        RegistryException, AccessException, PropertyException, PolicyException;

    void saveServerOnly(Server server) throws GalaxyException, PolicyException;

    /**
     * Batch form whose result maps String keys to Exception values, unlike the single-host
     * register, which returns one Server.
     */
    Map<String, Exception> register(Map<String, String> metadataExtractorUrls, List<String> groups)
        throws RegistryException, NotFoundException, AccessException;
    
    Server register(String host, String user, List<String> groups) throws DuplicateItemException, RegistryException, PolicyException, PairingException, MalformedURLException, AccessException, IOException;

    void unregister(String id) throws RegistryException, AccessException, IOException, NotFoundException;

    /**
     * Batch removal that, like the batch register, returns a Map of String to Exception.
     */
    Map<String, Exception> unregisterServers(Collection<String> ids) throws NotFoundException, RegistryException, AccessException;

    /**
     * Counts servers matching a query string, returned as a long.
     */
    long getServerCount(String serverGroupQuery);

    void addServersToGroup(Collection<String> ids, String group) throws NotFoundException, RegistryException, AccessException, PropertyException, PolicyException;

    void removeServersFromGroup(Collection<String> ids, String group) throws NotFoundException, RegistryException, AccessException, PropertyException, PolicyException;

    /**
     * Group listing overloads differ by whether children are included, by path, or by a list of
     * group ids.
     */
    List<ServerGroup> getServerGroups(boolean includeChildren);

    List<ServerGroup> getServerGroupsWithoutChildren();

    List<ServerGroup> getEmptyServerGroups();

    List<ServerGroup> getServerGroups(String path, boolean includeChildren);

    String saveServerGroup(ServerGroup group) throws DuplicateItemException, NotFoundException, AccessException;

    ServerGroup getServerGroup(String groupId) throws NotFoundException, AccessException;
    
    List<ServerGroup> getServerGroups(List<String> groupIds) throws NotFoundException, AccessException;

    ServerGroup getServerGroupByName(String groupName) throws NotFoundException, AccessException;

    void deleteServerGroup(String group) throws AccessException;

    /**
     * The paged queries take offset, limit and an ordering property, and return Server results, id
     * lists, or raw SearchResults; the last declares neither NotFoundException nor
     * AccessException.
     */
    Results<Server> getServersForGroup(String group, int offset, int limit, String orderByProperty) throws RegistryException, QueryException, NotFoundException, AccessException;

    Results<Server> getServersForGroups(List<String> groups, int offset, int limit, String orderByProperty) throws RegistryException, QueryException, NotFoundException, AccessException;

    List<String> getServerIdsForGroups(List<String> groups, int offset, int limit, String orderBy) throws RegistryException, QueryException, NotFoundException,
        AccessException;

    SearchResults getServersResultsForGroup(List<String> groups, int offset, int limit, String orderByProperty) throws RegistryException, QueryException;

    /**
     * Both overloads return nothing and report denial by throwing AccessException.
     */
    void assertAccess(String serverLocation, Server server) throws AccessException;
    
    void assertAccess(String action, String serverId) throws AccessException, NotFoundException, RegistryException;

    Set<String> getServerIds();

    List<ServerIdentifier> getDiscoveredServers(int offset, int limit) throws AccessException;
    
    Server getServer(String serverId, boolean withPropertyData) throws NotFoundException, RegistryException, AccessException;
    
    Server refreshServerMetadata(String id) throws NotFoundException, RegistryException, AccessException, PropertyException, PolicyException, IOException;
    
    /**
     * Returns at most limit destinations matching the filter, optionally only available ones.
     */
    List<? extends ServerTypeDestination> suggestServers(String destinationFilter, int limit, boolean onlyAvailable) throws QueryException,
        RegistryException, NotFoundException;

    /**
     * Declares plain Exception, so callers must handle any checked exception.
     */
    void stop(String id) throws Exception;

    Server getServerByDiscoveryId(String serverIdentifier) throws RegistryException, NotFoundException;
    
    /**
     * Unlike the other lookups, host and port resolve to a registry Item rather than a Server.
     */
    Item getServerItemByHostPort(String host, int port) throws RegistryException, NotFoundException;

    Server getServerByAgentUrl(String agentUrl) throws RegistryException, NotFoundException;

}
