/*
 * Declares the main XSRF-protected synchronous GWT RPC contract of the console. It covers server
 * counts, groups and membership, runtime properties, thread pools and threads, flows with
 * favorites, statistics and endpoints, message auditing, and server and cluster lifecycle. It also
 * covers destinations, charts, registration, permissions, server suggestions, memory and JMX
 * browsing, and dashboard portlets. Several batch calls, such as unregisterServers, stopServers
 * and register(Map, List), return per-id outcomes in maps instead of throwing. Single-target calls
 * mostly return void or one value and declare RPCException, with ItemNotFoundException,
 * ServerDownException or PairingException where relevant. The last group repeats the deployment
 * calls of RemoteDeploymentService.
 */
package com.garletia.mmc.client.rpc;

import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.XsrfProtectedService;
import com.garletia.mmc.Application;
import com.garletia.mmc.AuditMessageHolder;
import com.garletia.mmc.AuditMessages;
import com.garletia.mmc.AuditStartedResponse;
import com.garletia.mmc.AuditStatus;
import com.garletia.mmc.ClusterData;
import com.garletia.mmc.Endpoint;
import com.garletia.mmc.Flow;
import com.garletia.mmc.FlowId;
import com.garletia.mmc.MuleServerTypeDestination;
import com.garletia.mmc.MuleTargetId;
import com.garletia.mmc.PropertyMap;
import com.garletia.mmc.Router;
import com.garletia.mmc.Server;
import com.garletia.mmc.ServerDownException;
import com.garletia.mmc.ServerFlowId;
import com.garletia.mmc.ThreadPoolInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.galaxy.ee.common.dto.ApplicationDescriptor;
import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.GroupConsolePermissions;
import org.mule.galaxy.ee.common.dto.MemoryPool;
import org.mule.galaxy.ee.common.dto.PairingException;
import org.mule.galaxy.ee.common.dto.RunningApplication;
import org.mule.galaxy.ee.common.dto.RuntimeInformation;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerGroupsAndPermissions;
import org.mule.galaxy.ee.common.dto.ServerHealthPortletInfo;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.ee.common.dto.SunThread;
import org.mule.galaxy.ee.common.dto.ThreadStackResult;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

public interface RemoteMmcService extends XsrfProtectedService {
    
    /**
     * Returns a boxed Long, unlike the primitive long of getClusterCount and
     * getTotalDestinationCount, so null is a possible value and callers that unbox it must allow
     * for that.
     */
    Long getServersCount();

    List<ServerGroup> getServerGroupsWithoutChildren() throws RPCException;
    
    /**
     * Failures for individual ids come back as Exception values keyed by String, so a partial
     * success stays visible. RPCException is still declared for the call itself.
     */
    Map<String, Exception> unregisterServers(Collection<String> artifactId) throws RPCException;
    
    /**
     * Server membership changes may throw ItemNotFoundException, whereas the matching cluster
     * calls declare only RPCException.
     */
    void addToGroup(Collection<String> artifactId, String groupId) throws ItemNotFoundException, RPCException;
    
    void addClustersToGroup(Collection<String> clusterIds, String groupId) throws RPCException;
    
    void removeFromGroup(Collection<String> artifactId, String groupId) throws ItemNotFoundException, RPCException;
    
    void removeClustersFromGroup(Collection<String> clusterIds, String groupId) throws RPCException;
    
    List<PropertyMap> listMuleContextProperties(String serverId) throws RPCException;

    List<PropertyMap> listAllServerProperties(String serverId) throws RPCException;

    RuntimeInformation listRuntimeInformation(String serverId) throws RPCException;

    List<ThreadPoolInfo> getThreadPools(String serverId) throws RPCException;
    
    List<ThreadPoolInfo> getThreadPools(String serverId, String type) throws RPCException;
    
    void updateThreadingProfile(String serverId, ThreadPoolInfo threadPool) throws RPCException;
    
    List<SunThread> listThreads(String serverId) throws RPCException;
    
    /**
     * Threads are addressed by a String rather than a number, and killThread takes that single
     * String as well.
     */
    ThreadStackResult getThreadStackResult(String serverId, String pid) throws RPCException;
    
    void killThread(String serverId, String pids) throws RPCException;

    /**
     * A single call both sets and clears a favorite through the boolean. The flow is identified by
     * serverId, rawFlowId and name together, with isService passed alongside.
     */
    void setFavorite(String serverId, boolean favorite, FlowId rawFlowId, String name, boolean isService) throws RPCException;

    /**
     * ServerDownException is declared separately from RPCException, so callers can catch it on its
     * own.
     */
    List<Flow> listFavoriteFlows() throws RPCException, ServerDownException;
    
    /**
     * Pages through the flows of one MuleTargetId by offset and limit, ordered by sortField and
     * ascending. The group variant pages by group id and declares ItemNotFoundException instead of
     * ServerDownException.
     */
    PagingLoadResult<Flow> listFlows(int offset, int limit, MuleTargetId mid, String sortField, boolean ascending) throws RPCException, ServerDownException;
    PagingLoadResult<Flow> listFlowsForGroup(int offset, int limit, String groupId, String sortField, boolean ascending) throws RPCException, ItemNotFoundException;
    
    Flow getFlow(MuleTargetId target, FlowId flowKey) throws RPCException, ServerDownException;
    
    List<Router> getRouters(MuleTargetId target, FlowId flowKey) throws RPCException;
    
    List<Endpoint> getEndpoints(MuleTargetId target, FlowId flowKey) throws RPCException;

    /**
     * Audit calls take a map from each MuleTargetId to its FlowIds, so one call can span several
     * targets. Most of them return a List<FlowId>, and none declares a checked exception.
     */
    List<FlowId> captureNextAuditBatch(Map<MuleTargetId, List<FlowId>> flowKeys);
    
    /**
     * Unlike the other audit calls, this one adds a list of integer indexes and a clearExisting
     * flag to the flow map.
     */
    List<FlowId> stopAuditing(Map<MuleTargetId, List<FlowId>> flowKeys, List<Integer> indexes, boolean clearExisting);
    
    List<FlowId> pauseAuditing(Map<MuleTargetId, List<FlowId>> flowKeys);

    List<FlowId> continueAuditing(Map<MuleTargetId, List<FlowId>> flowKeys);


    /**
     * This is the only audit call with a timeout, and it returns an AuditStartedResponse instead
     * of a list of FlowIds.
     */
    AuditStartedResponse startAuditing(Map<MuleTargetId, List<FlowId>> flowKeys, long timeout);
    
    List<FlowId> clearAuditMessages(Map<MuleTargetId, List<FlowId>> flowKeys);

    /**
     * Takes one since value for a single flow. The overload below takes a since value per FlowId
     * and returns AuditMessages keyed by the same FlowIds.
     */
    AuditMessages getAuditMessages(String serverId, FlowId flowKey, long since);

    Map<FlowId, AuditMessages> getAuditMessages(String serverId, Map<FlowId, Long> flowKeysAndSinceIds);
    
    /**
     * Fetches a single audit message by its String id within one server and flow.
     */
    AuditMessageHolder getAuditMessage(String serverId, FlowId flowKey, String id);
    
    AuditStatus getAuditStatus(String serverId, FlowId flowKey);

    List<ServerFlowId> getAuditedFlows();
    
    /**
     * Single-server stop and restart return void and declare RPCException. By contrast,
     * stopServers and restartServers return a String-to-String map and declare no checked
     * exception.
     */
    void stop(String serverId) throws RPCException;
    
    void restart(String serverId) throws RPCException;
    
    void pauseService(String serverId, FlowId flowKey) throws RPCException;
    
    /**
     * Among the three flow batch calls, startFlows alone takes a timeout, as startAuditing does
     * among the audit calls.
     */
    List<FlowId> startFlows(Map<MuleTargetId, List<FlowId>> flowKeys, long timeout) throws RPCException;
    
    List<FlowId> pauseFlows(Map<MuleTargetId, List<FlowId>> flowKeys) throws RPCException;
    
    List<FlowId> stopFlows(Map<MuleTargetId, List<FlowId>> flowKeys) throws RPCException;
    
    /**
     * The final modifier on an interface parameter binds nothing, so implementations may leave it
     * off.
     */
    void startEndpoints(MuleTargetId target, FlowId flowKey, final List<String> endpoints) throws RPCException;
    
    void stopEndpoints(MuleTargetId target, FlowId flowKey, final List<String> endpoints) throws RPCException;

    Map<String, String> stopServers(List<String> serverId);

    Map<String, String> restartServers(List<String> serverIds);

    List<FlowId> clearFlowStatistics(Map<MuleTargetId, List<FlowId>> flowKeys) throws RPCException;
    
    void clearRouterStatistics(MuleTargetId target, FlowId flow) throws RPCException;

    /**
     * Returns a boxed Boolean, so null is possible here, unlike the primitive boolean of
     * supportMulticastDisabled.
     */
    Boolean canCreateCluster() throws RPCException;

    boolean supportMulticastDisabled(String serverId);

    /**
     * Builds a cluster from a name, a custom domain and node ids. This call, addToCluster and
     * removeFromCluster all return a ClusterData.
     */
    ClusterData createCluster(String name, String customDomain, List<String> nodeIds, boolean disableMulticast) throws RPCException;

    ClusterData addToCluster(List<String> nodeIds, String clusterId) throws RPCException;

    ClusterData removeFromCluster(List<String> nodeIds, String clusterId) throws RPCException;

    List<ClusterData> getClusters() throws RPCException;
    
    /**
     * Keys are Server objects, so lookups in the returned map depend on Server's equals and
     * hashCode.
     */
    Map<Server, ClusterData> getClusteredNodes() throws RPCException;

    List<Server> getAvailableNodes() throws RPCException;

    ClusterData getClusterById(String id) throws RPCException;

    ListLoadResult<ClusterData> getClustersForGroup(String groupId) throws RPCException;

    /**
     * A single delete returns void, while deleteClusters returns a String map per id and still
     * declares RPCException.
     */
    void deleteCluster(String clusterId) throws RPCException;

    Map<String, String> deleteClusters(List<String> clusterIds) throws RPCException;
    
    List<Server> getNodesForCluster(String id) throws RPCException;

    /**
     * stopCluster returns a map even for one cluster. None of the cluster stop and restart calls
     * declares a checked exception.
     */
    Map<String, String> stopClusters(List<String> clusterIds);
    
    Map<String, String> stopCluster(String clusterId);

    Map<String, String> restartCluster(String clusterId);

    Map<String, String> restartClusters(List<String> clusterIds);

    long getClusterCount();

    long getTotalDestinationCount();
    
    /**
     * Pages over the destinations of the given server ids by offset and limit. The stop and
     * restart calls below return one String map per list element.
     */
    PagingLoadResult<MuleServerTypeDestination> getDestinations(List<String> serverIds, int offset, int limit) throws RPCException;
    
    List<Map<String, String>> stopDestinations(List<String> serverIds, List<String> destinationIds);

    List<Map<String, String>> restartDestinations(List<String> serverIds, List<String> destinationIds);

    ClusterData getClusterOverviewPortlet(String clusterId) throws RPCException;

    /**
     * Both chart calls may throw ItemNotFoundException as well as RPCException. saveCharts takes
     * one chart list together with several server ids.
     */
    List<ChartDefinition> getServersCharts(String clusterId) throws RPCException, ItemNotFoundException;

    void saveCharts(List<ChartDefinition> charts, List<String> serverIds) throws RPCException, ItemNotFoundException;
    
    /**
     * Declares no checked exception, unlike getServerGroups and getServerGroupsWithoutChildren.
     */
    List<ServerGroup> getEmptyServerGroups();

    /**
     * An overloaded pager: the three-argument form adds a group id before offset and limit.
     */
    PagingLoadResult<Server> getServers(int offset, int limit) throws RPCException;
    
    PagingLoadResult<Server> getServers(String groupId, int offset, int limit) throws RPCException;

    Server getServer(String serverId) throws ItemNotFoundException, RPCException;

    String saveServerGroup(ServerGroup group) throws ItemNotFoundException, RPCException;

    boolean deleteServerGroup(String serverGroupId) throws RPCException;

    List<ServerGroup> getServerGroups(boolean maskRoot) throws RPCException;
    
    /**
     * Single registration returns a String. The batch form takes a String-to-String map plus group
     * names and returns Exceptions keyed by String. Both may throw PairingException.
     */
    String register(String name, String url, List<String> roles) throws RPCException, ItemNotFoundException, PairingException;

    Map<String, Exception> register(Map<String, String> urls, List<String> groups) throws RPCException, ItemNotFoundException, PairingException;

    void saveServer(Server server) throws RPCException;

    ServerGroupsAndPermissions getServerGroupsAndPermissions() throws RPCException;
    
    GroupConsolePermissions getPermissions(String groupId) throws RPCException, ItemNotFoundException;

    void savePermissions(GroupConsolePermissions groups) throws RPCException, ItemNotFoundException;

    /**
     * The wildcard element type lets callers read ServerTypeDestination items but add nothing to
     * the list except null. The term and limit arguments are its only inputs.
     */
    List<? extends ServerTypeDestination> suggestServers(String term, int limit) throws RPCException;

    List<? extends ServerTypeDestination> suggestServersAndNodes(String term, int limit) throws RPCException;

    List<MemoryPool> getMemoryPools(String serverId) throws RPCException;

    /**
     * Both advise calls return nothing, so a caller learns of failure only through RPCException.
     */
    void adviseGarbageCollection(String serverId) throws RPCException;

    void adviseFinalization(String serverId) throws RPCException;
    
    /**
     * JMX browsing narrows in three steps by their parameters: a server's domain names, then the
     * MBean names of one domain as a Set, then one MBean's attributes as String pairs.
     */
    List<String> getJmxDomains(String serverId) throws RPCException;

    Set<String> getMBeansForDomain(String serverId, String domain) throws RPCException;

    Map<String, String> getJmxAttributes(String serverId, String mBean) throws RPCException;
    
    Server getServerOverviewPortlet(String serverId) throws RPCException; 
    
    /**
     * Unlike the other portlet getters, this one takes several server ids with offset and limit
     * and returns ServerHealthPortletInfo rather than a PagingLoadResult.
     */
    ServerHealthPortletInfo getServerHealthPortlet(List<String> serverIds, int offset, int limit) throws RPCException;
    /**
     * The group and server deployment portlets take number and column ints, while the cluster
     * version takes only the cluster id yet still returns a PagingLoadResult.
     */
    PagingLoadResult<Deployment> getDeploymentPortlet(List<String> groupIds, int number, int column) throws RPCException;
    PagingLoadResult<Deployment> getServerDeploymentPortlet(String serverId, int number, int column) throws RPCException;
    PagingLoadResult<Deployment> getClusterDeploymentPortlet(String clusterId) throws RPCException;
    
    /**
     * Get discovery portlet info - servers that haven't been registered yet.
     */
    PagingLoadResult<Server> getDiscoveredServers(int offset, int limit) throws RPCException;

    /**
     * The signature is identical to RemoteDeploymentService.list, including the declared
     * exception, so a class implementing both interfaces satisfies both with one method.
     */
    PagingLoadResult<Deployment> list(int offset, int limit, String sortField, boolean ascending) throws RPCException;
    
    List<Deployment> list(String serverId) throws RPCException;
    
    PagingLoadResult<ApplicationDescriptor> listApplications(int offset, int limit) throws RPCException;
    
    PagingLoadResult<RunningApplication> listRunningApplications(int offset, int limit, String sortField, boolean ascending) throws RPCException;

    Map<String, Map<String, Application.Status>> listDetails(String serverId) throws RPCException;

    String create(Deployment newDeployment) throws RPCException;

    String update(Deployment deployment, Set<String> addedDeploymentTargets, Set<ApplicationDescriptor> removedDeploymentTargets) throws RPCException;
    
    Deployment load(String id) throws RPCException;
    
    void delete(List<String> artifactId) throws RPCException;
    
    void deleteApplications(List<String> artifactId) throws RPCException;
    
    /**
     * Deploy results nest Exceptions three String keys deep and are returned rather than thrown.
     * Redeploy and undeploy share this shape.
     */
    Map<String, Map<String, Map<String, Exception>>> deploy(List<String> deploymentIds) throws RPCException;
    
    Map<String, Map<String, Map<String, Exception>>> redeploy(List<String> deploymentIds) throws RPCException;
    
    Map<String, Map<String, Map<String, Exception>>> undeploy(List<String> deploymentIds) throws RPCException;

}
