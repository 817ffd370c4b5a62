/*
 * Exposes the RemoteMmcService operations by forwarding each call, with the same arguments in the
 * same order, to a single MmcService held in a field, and returning whatever that service returns.
 * No method here adds argument checks, caching, conversion or exception handling, so checked
 * exceptions such as RPCException, ItemNotFoundException, PairingException and ServerDownException
 * reach the caller unchanged. The only state is the mmcService reference, which must be set
 * through setMmcService before any operation is called. Paging, sorting and the meaning of empty
 * or null arguments are all decided by the delegate.
 */
package com.garletia.mmc.client.rpc;

import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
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
import com.garletia.mmc.client.MmcService;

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

/**
 * Keep this class a thin adapter: each interface method maps one-to-one onto a same-named
 * MmcService method. A new RemoteMmcService method needs a matching forwarding method here, or the
 * class will no longer compile against the interface.
 */
public class RemoteMmcServiceImpl implements RemoteMmcService {

    /**
     * Sole collaborator and sole state, assigned only through setMmcService. Every method
     * dereferences it without a null check, so any call made before the setter runs ends in a
     * NullPointerException.
     */
    private MmcService mmcService;
    
    /**
     * Single-server overload: one name and URL plus the target group ids go straight to the
     * delegate, and its String result comes back untouched. PairingException and
     * ItemNotFoundException are declared so that delegate failures during registration reach the
     * caller as checked exceptions rather than being wrapped.
     */
    public String register(String name,
                           String url,
                           List<String> serverGroups) throws RPCException, ItemNotFoundException, PairingException {
        return mmcService.register(name, url, serverGroups);
    }

    /**
     * Bulk overload, told apart from the one above only by its parameter types. The returned map
     * comes from the delegate as is, so whatever per-entry failure reporting it uses is what the
     * caller sees; nothing here merges or filters the entries.
     */
    public Map<String, Exception> register(Map<String, String> endpoints,
                           List<String> serverGroupIds) throws RPCException, ItemNotFoundException, PairingException {
        return mmcService.register(endpoints, serverGroupIds);
    }
    
    /**
     * Offset and count are passed through without range checks, so a negative offset or a zero
     * count is handled, or rejected, by the delegate alone.
     */
    public PagingLoadResult<Server> getServers(int offset, int count) throws RPCException {
        return mmcService.getServers(offset, count);
    }

    /**
     * Returns a boxed Long straight from the delegate, so if the delegate returns null the caller
     * receives null; unboxing it on the caller's side would then throw.
     */
    public Long getServersCount() {
        return mmcService.getServersCount();
    }

    /**
     * Group-scoped variant of the paged server listing; the groupId is added in front of the same
     * offset and count pair, and none of the three values is checked before forwarding.
     */
    public PagingLoadResult<Server> getServers(String groupId, int offset, int count) throws RPCException {
        return mmcService.getServers(groupId, offset, count);
    }

    /**
     * The group list, start and count are forwarded unchanged; an empty or null group list is
     * interpreted by the delegate, not here.
     */
    public PagingLoadResult<MuleServerTypeDestination> getDestinations(List<String> groups,
            int start, int count) throws RPCException {
        return mmcService.getDestinations(groups, start, count);
    }

    /**
     * The delegate's map, as returned, is passed back to the caller; no entries are added, dropped
     * or rethrown, so a failure reported in the map never becomes an exception here.
     */
    public Map<String, Exception> unregisterServers(Collection<String> ids) throws RPCException {
        return mmcService.unregisterServers(ids);
    }

    /**
     * Void operation, so success shows only as the absence of an exception; an unknown group or
     * server id surfaces through the ItemNotFoundException or RPCException declared here.
     */
    public void addToGroup(Collection<String> serverIds, String groupId) throws ItemNotFoundException, RPCException {
        mmcService.addToGroup(serverIds, groupId);
    }

    /**
     * Takes a List rather than the Collection used by addToGroup, because the parameter type
     * matches the delegate's signature; the ClusterData returned is the delegate's object.
     */
    public ClusterData addToCluster(List<String> serverIds, String clusterId) throws RPCException {
        return mmcService.addToCluster(serverIds, clusterId);
    }

    public ClusterData removeFromCluster(List<String> serverIds, String clusterId) throws RPCException {
        return mmcService.removeFromCluster(serverIds, clusterId);
    }
    
    public void addClustersToGroup(Collection<String> clusterIds, String groupId) throws RPCException {
        mmcService.addClustersToGroup(clusterIds, groupId);
    }

    public void removeFromGroup(Collection<String> serverIds, String groupId) throws ItemNotFoundException, RPCException {
        mmcService.removeFromGroup(serverIds, groupId);
    }
    
    public void removeClustersFromGroup(Collection<String> clusterIds, String groupId) throws RPCException {
        mmcService.removeClustersFromGroup(clusterIds, groupId);
    }

    /**
     * The boolean result is the delegate's own; this method gives no separate meaning to true or
     * false.
     */
    public boolean deleteServerGroup(String id) throws RPCException {
        return mmcService.deleteServerGroup(id);
    }

    /**
     * The withServerCounts flag is forwarded as given, so whether server counts are filled in on
     * each returned group depends only on the delegate.
     */
    public List<ServerGroup> getServerGroups(boolean withServerCounts) throws RPCException {
        return mmcService.getServerGroups(withServerCounts);
    }

    public List<ServerGroup> getServerGroupsWithoutChildren() throws RPCException {
        return mmcService.getServerGroupsWithoutChildren();
    }

    public String saveServerGroup(ServerGroup group) throws ItemNotFoundException, RPCException {
        return mmcService.saveServerGroup(group);
    }

    public Server getServer(String id) throws ItemNotFoundException, RPCException {
        return mmcService.getServer(id);
    }

    public PagingLoadResult<Server> getDiscoveredServers(int start, int count) throws RPCException {
        return mmcService.getDiscoveredServers(start, count);
    }

    public List<PropertyMap> listAllServerProperties(String serverId) throws RPCException {
        return mmcService.listAllServerProperties(serverId);
    }

    public List<PropertyMap> listMuleContextProperties(String serverId) throws RPCException {
        return mmcService.listMuleContextProperties(serverId);
    }

    public List<ThreadPoolInfo> getThreadPools(String serverId) throws RPCException {
        return mmcService.getThreadPools(serverId);
    }

    public List<ThreadPoolInfo> getThreadPools(String serverId, String applicationName) throws RPCException {
        return mmcService.getThreadPools(serverId, applicationName);
    }

    /**
     * The key and profile are passed on in the same order; no link between the key and the
     * profile's contents is checked here.
     */
    public void updateThreadingProfile(String key, 
                                       ThreadPoolInfo profile) throws RPCException {
        mmcService.updateThreadingProfile(key, profile);
    }

    public RuntimeInformation listRuntimeInformation(String serverId) throws RPCException {
        return mmcService.listRuntimeInformation(serverId);
    }
    
    public List<SunThread> listThreads(String serverId) throws RPCException {
        return mmcService.listThreads(serverId);
    }
    
    public ThreadStackResult getThreadStackResult(String serverId, String threadId) throws RPCException {
        return mmcService.getThreadStackResult(serverId, threadId);
    }
    
    /**
     * Delegates directly with both ids; the method returns nothing, so an unknown server or thread
     * id can only be signalled by an exception from the delegate.
     */
    public void killThread(String serverId, String threadId) throws RPCException {
        mmcService.killThread(serverId, threadId);
    }

    /**
     * Declares no checked exceptions, unlike most methods here, so only unchecked ones from the
     * delegate can escape; per-server outcomes come back only through the returned map.
     */
    public Map<String, String> stopServers(List<String> serverIds) {
        return mmcService.stopServers(serverIds);
    }

    public Map<String, String> restartServers(List<String> serverIds) {
        return mmcService.restartServers(serverIds);
    }

    public List<Router> getRouters(MuleTargetId muleTargetId,
                                   FlowId flowId) throws RPCException {
        return mmcService.getRouters(muleTargetId, flowId);
    }

    public List<Endpoint> getEndpoints(MuleTargetId muleTargetId,
                                       FlowId flowId) throws RPCException {
        return mmcService.getEndpoints(muleTargetId, flowId);
    }

    /**
     * The since value is forwarded untouched; whatever time base and unit the delegate expects for
     * it applies unchanged.
     */
    public AuditMessages getAuditMessages(String serverId,
                                          FlowId flowId,
                                          long since) {
        return mmcService.getAuditMessages(serverId, flowId, since);
    }

    /**
     * Batch form of the call above: each FlowId carries its own long value in the map, and the
     * delegate's per-flow result map is returned without merging or filtering.
     */
    public Map<FlowId, AuditMessages> getAuditMessages(String serverId,
                                          Map<FlowId, Long> flowIds) {
        return mmcService.getAuditMessages(serverId, flowIds);
    }

    public AuditMessageHolder getAuditMessage(String serverId,
                                              FlowId flowId,
                                              String id) {
        return mmcService.getAuditMessage(serverId, flowId, id);
    }

    public AuditStatus getAuditStatus(String serverId,
                                      FlowId flowId) {
        return mmcService.getAuditStatus(serverId, flowId);
    }

    /**
     * Like the auditing calls that follow, it takes flows grouped by MuleTargetId and returns the
     * delegate's list of FlowId values unchanged, so no result is computed or filtered in this
     * class.
     */
    public List<FlowId> clearAuditMessages(Map<MuleTargetId, List<FlowId>> flowIds) {
        return mmcService.clearAuditMessages(flowIds);
    }

    public List<FlowId> pauseAuditing(Map<MuleTargetId, List<FlowId>> flowIds) {
        return mmcService.pauseAuditing(flowIds);
    }

    public List<FlowId> continueAuditing(Map<MuleTargetId, List<FlowId>> flowIds) {
        return mmcService.continueAuditing(flowIds);
    }

    public List<FlowId> captureNextAuditBatch(Map<MuleTargetId, List<FlowId>> flowIds) {
        return mmcService.captureNextAuditBatch(flowIds);
    }

    /**
     * The session ids to cancel and the forceStop flag are forwarded as given; how forceStop
     * changes the stop is defined only by the delegate.
     */
    public List<FlowId> stopAuditing(Map<MuleTargetId, List<FlowId>> flowIds,
                                     List<Integer> auditSessionIdsToCancel,
                                     boolean forceStop) {
        return mmcService.stopAuditing(flowIds, auditSessionIdsToCancel, forceStop);
    }

    /**
     * The ttl is passed through with no bounds check, so a zero or negative value is interpreted
     * by the delegate, and its AuditStartedResponse is handed back unchanged.
     */
    public AuditStartedResponse startAuditing(Map<MuleTargetId, List<FlowId>> flowIds, long ttl) {
        return mmcService.startAuditing(flowIds, ttl);
    }

    public List<ServerFlowId> getAuditedFlows() {
        return mmcService.getAuditedFlows();
    }

    /**
     * All five arguments are forwarded in declaration order, with isCluster kept before flowId and
     * favorite last; reordering them here would silently pass swapped booleans, since the compiler
     * cannot catch that.
     */
    public void setFavorite(String serverId,
                            boolean isCluster,
                            FlowId flowId,
                            String flowType,
                            boolean favorite) throws RPCException {
        mmcService.setFavorite(serverId, isCluster, flowId, flowType, favorite);
    }

    /**
     * ServerDownException is declared alongside RPCException so the delegate can report an
     * unreachable server as its own checked type; it propagates unwrapped.
     */
    public List<Flow> listFavoriteFlows() throws RPCException, ServerDownException {
        return mmcService.listFavoriteFlows();
    }

    public void saveServer(Server server) throws RPCException {
        mmcService.saveServer(server);
    }

    /**
     * Returns the delegate's wildcard-typed list as is; maxResults is forwarded without checking
     * that it is positive.
     */
    public List<? extends ServerTypeDestination> suggestServers(String text, int maxResults) throws RPCException {
        return mmcService.suggestServers(text, maxResults);
    }

    public List<? extends ServerTypeDestination> suggestServersAndNodes(String text, int maxResults) throws RPCException {
        return mmcService.suggestServersAndNodes(text, maxResults);
    }

    public void restart(String serverId) throws RPCException {
        mmcService.restart(serverId);
    }

    public void stop(String serverId) throws RPCException {
        mmcService.stop(serverId);
    }

    public void pauseService(String serverId,
                             FlowId flowId) throws RPCException {
        mmcService.pauseService(serverId, flowId);
    }

    public void startEndpoints(MuleTargetId muleTargetId, FlowId flowId,
                               List<String> endpointNames) throws RPCException {
        mmcService.startEndpoints(muleTargetId, flowId, endpointNames);
    }

    public void stopEndpoints(MuleTargetId muleTargetId, FlowId flowId,
                              List<String> endpointNames) throws RPCException {
        mmcService.stopEndpoints(muleTargetId, flowId, endpointNames);
    }

    public void clearRouterStatistics(MuleTargetId muleTargetId,
                                      FlowId flowId) throws RPCException {
        mmcService.clearRouterStatistics(muleTargetId, flowId);
    }

    /**
     * Returns the delegate's String result directly; the Deployment object is passed by reference,
     * so any change the delegate makes to it is visible to the caller.
     */
    public String create(Deployment deployment) throws RPCException {
        return mmcService.create(deployment);
    }

    /**
     * The server id set and application set are forwarded unchanged; this method does not check
     * that they agree with the deployment's current contents.
     */
    public String update(Deployment deployment,
                       Set<String> serverIds,
                       Set<ApplicationDescriptor> applications) throws RPCException {
        return mmcService.update(deployment, serverIds, applications);
    }

    public Deployment load(String id) throws RPCException {
        return mmcService.load(id);
    }

    public void delete(List<String> ids) throws RPCException {
        mmcService.delete(ids);
    }

    public void deleteApplications(List<String> ids) throws RPCException {
        mmcService.deleteApplications(ids);
    }

    /**
     * The three-level nested map is returned exactly as the delegate builds it, and the same holds
     * for redeploy and undeploy below; callers read per-item outcomes from it, since nothing is
     * thrown here for those outcomes.
     */
    public Map<String, Map<String, Map<String, Exception>>> deploy(List<String> ids) throws RPCException {
        return mmcService.deploy(ids);
    }

    public Map<String, Map<String, Map<String, Exception>>> redeploy(List<String> ids) throws RPCException {
        return mmcService.redeploy(ids);
    }

    public Map<String, Map<String, Map<String, Exception>>> undeploy(List<String> ids) throws RPCException {
        return mmcService.undeploy(ids);
    }

    /**
     * Start, count, sort field and direction flag go to the delegate unchanged; a null or unknown
     * sortField is handled there, not here.
     */
    public PagingLoadResult<Deployment> list(int start, int count, String sortField, boolean inverse) throws RPCException {
        return mmcService.list(start, count, sortField, inverse);
    }

    public List<Deployment> list(String serverId) throws RPCException {
        return mmcService.list(serverId);
    }

    public PagingLoadResult<ApplicationDescriptor> listApplications(int start, int count) throws RPCException {
        return mmcService.listApplications(start, count);
    }

    /**
     * Same paging and sorting pass-through as list, with the direction flag named inversed; its
     * value is forwarded as is.
     */
    public PagingLoadResult<RunningApplication> listRunningApplications(int start, int count, String sortField, boolean inversed) throws RPCException {
        return mmcService.listRunningApplications(start, count, sortField, inversed);
    }

    public Map<String, Map<String, Application.Status>> listDetails(String deploymentId) throws RPCException {
        return mmcService.listDetails(deploymentId);
    }

    public Flow getFlow(MuleTargetId muleTargetId,
                        FlowId flowId) throws RPCException, ServerDownException {
        return mmcService.getFlow(muleTargetId, flowId);
    }

    public PagingLoadResult<Flow> listFlows(int start, int count, MuleTargetId muleTargetId, 
                                            String sortField, boolean inverse)
            throws RPCException, ServerDownException {
        return mmcService.listFlows(start, count, muleTargetId, sortField, inverse);
    }

    public PagingLoadResult<Flow> listFlowsForGroup(int start, int count, 
                                                    String groupId, String sortField, boolean inverse) throws RPCException,
            ItemNotFoundException {
        return mmcService.listFlowsForGroup(start, count, groupId, sortField, inverse);
    }

    /**
     * The wait value is forwarded in milliseconds as its name states; the list of FlowId values
     * returned is the delegate's.
     */
    public List<FlowId> startFlows(Map<MuleTargetId, List<FlowId>> flowIds,
                                   long waitMillisWhenDispatchingEvent) throws RPCException {
        return mmcService.startFlows(flowIds, waitMillisWhenDispatchingEvent);
    }

    public List<FlowId> pauseFlows(Map<MuleTargetId, List<FlowId>> flowIds) throws RPCException {
        return mmcService.pauseFlows(flowIds);
    }

    public List<FlowId> stopFlows(Map<MuleTargetId, List<FlowId>> flowIds) throws RPCException {
        return mmcService.stopFlows(flowIds);
    }

    public List<FlowId> clearFlowStatistics(Map<MuleTargetId, List<FlowId>> flowIds) throws RPCException {
        return mmcService.clearFlowStatistics(flowIds);
    }

    public ServerHealthPortletInfo getServerHealthPortlet(List<String> groups, 
                                                          int start, int count) throws RPCException {
        return mmcService.getServerHealthPortlet(groups, start, count);
    }

    public PagingLoadResult<Deployment> getDeploymentPortlet(List<String> groups,
                                                             int start, 
                                                             int count) throws RPCException {
        return mmcService.getDeploymentPortlet(groups,start, count);
    }

    public PagingLoadResult<Deployment> getServerDeploymentPortlet(String id,
                                                             int start, 
                                                             int count) throws RPCException {
        return mmcService.getServerDeploymentPortlet(id, start, count);
    }
    
    /**
     * Unlike the server and group deployment portlets, this one takes only an id and forwards no
     * start or count, so the delegate alone decides how much of the page is filled.
     */
    public PagingLoadResult<Deployment> getClusterDeploymentPortlet(String id
                                                        ) throws RPCException {
       return mmcService.getClusterDeploymentPortlet(id);
   }

    public Boolean canCreateCluster() throws RPCException {
        return mmcService.canCreateCluster();
    }

    /**
     * Name, version, server ids and the multicast flag are forwarded in this order; the cluster
     * data returned is whatever the delegate builds.
     */
    public ClusterData createCluster(String clusterName,
                                     String muleVersion, 
                                     List<String> serverIds, boolean multicast) throws RPCException {
        return mmcService.createCluster(clusterName, muleVersion, serverIds, multicast);
    }

    /**
     * Declares no checked exception and does no version parsing here; the whole decision for the
     * given version string belongs to the delegate.
     */
    public boolean supportMulticastDisabled(String version) {
        return mmcService.supportMulticastDisabled(version);
    }

    public List<ClusterData> getClusters() throws RPCException {
        return mmcService.getClusters();
    }
    
    public ClusterData getClusterById(String clusterId) throws RPCException {
        return mmcService.getClusterById(clusterId);
    }

    public Map<Server, ClusterData> getClusteredNodes() throws RPCException {
        return mmcService.getClusteredNodes();
    }

    public List<Server> getAvailableNodes() throws RPCException {
        return mmcService.getAvailableNodes();
    }

    public List<Server> getNodesForCluster(String clusterId) throws RPCException {
        return mmcService.getNodesForCluster(clusterId);
    }

    public void deleteCluster(String clusterId) throws RPCException {
        mmcService.deleteCluster(clusterId);
    }

    public Map<String, String> deleteClusters(List<String> clusterIds) throws RPCException {
        return mmcService.deleteClusters(clusterIds);
    }
    
    public ListLoadResult<ClusterData> getClustersForGroup(String groupId) throws RPCException {
        return mmcService.getClustersForGroup(groupId);
    }

    public Map<String, String> stopClusters(List<String> clusterIds) {
        return mmcService.stopClusters(clusterIds);
    }

    public Map<String, String> stopCluster(String clusterId) {
        return mmcService.stopCluster(clusterId);
    }

    /**
     * Destination ids and cluster ids travel as two separate lists; the list of maps returned is
     * the delegate's, and the same shape is used by restartDestinations.
     */
    public List<Map<String, String>> stopDestinations(List<String> destinationIds,
            List<String> clusterIds) {
        return mmcService.stopDestinations(destinationIds, clusterIds);
    }

    public Map<String, String> restartCluster(String clusterId) {
        return mmcService.restartCluster(clusterId);
    }

    public Map<String, String> restartClusters(List<String> clusterIds) {
        return mmcService.restartClusters(clusterIds);
    }

    public List<Map<String, String>> restartDestinations(List<String> destinationIds,
            List<String> clusterIds) {
        return mmcService.restartDestinations(destinationIds, clusterIds);
    }
    
    /**
     * Returns a primitive long, so unlike getServersCount no null can reach the caller from this
     * method.
     */
    public long getClusterCount() {
        return mmcService.getClusterCount();
    }
    
    public long getTotalDestinationCount() {
        return mmcService.getTotalDestinationCount();
    }

    public ClusterData getClusterOverviewPortlet(String clusterId) throws RPCException {
        return mmcService.getClusterOverviewPortlet(clusterId);
    }

    /**
     * Despite the parameter name clusterId, the value is simply forwarded as the delegate's single
     * argument.
     */
    public List<ChartDefinition> getServersCharts(String clusterId) throws RPCException, ItemNotFoundException {
        return mmcService.getServersCharts(clusterId);
    }

    /**
     * New or changed charts and the ids to remove are sent in one call; how the two lists
     * interact, for example an id appearing in both, is up to the delegate.
     */
    public void saveCharts(List<ChartDefinition> charts, List<String> removeChartIds) throws RPCException, ItemNotFoundException {
        mmcService.saveCharts(charts, removeChartIds);
    }

    public ServerGroupsAndPermissions getServerGroupsAndPermissions() throws RPCException {
        return mmcService.getServerGroupsAndPermissions();
    }

    /**
     * An unknown group id surfaces as ItemNotFoundException from the delegate; savePermissions
     * below forwards its argument in the same direct way.
     */
    public GroupConsolePermissions getPermissions(String groupId) throws RPCException, ItemNotFoundException {
        return mmcService.getPermissions(groupId);
    }

    public void savePermissions(GroupConsolePermissions permissions) throws RPCException, ItemNotFoundException {
        mmcService.savePermissions(permissions);
    }

    public List<MemoryPool> getMemoryPools(String serverId) throws RPCException {
        return mmcService.getMemoryPools(serverId);
    }

    public void adviseGarbageCollection(String serverId) throws RPCException {
        mmcService.adviseGarbageCollection(serverId);
    }

    public void adviseFinalization(String serverId) throws RPCException {
        mmcService.adviseFinalization(serverId);
    }

    public List<String> getJmxDomains(String serverId) throws RPCException {
        return mmcService.getJmxDomains(serverId);
    }

    public Set<String> getMBeansForDomain(String serverId, String domain) throws RPCException {
        return mmcService.getMBeansForDomain(serverId, domain);
    }

    public Map<String, String> getJmxAttributes(String serverId, String name) throws RPCException {
        return mmcService.getJmxAttributes(serverId, name);
    }

    public Server getServerOverviewPortlet(String serverId) throws RPCException {
        return mmcService.getServerOverviewPortlet(serverId);
    }


    public List<ServerGroup> getEmptyServerGroups() {
        return mmcService.getEmptyServerGroups();
    }

    /**
     * Exposes the same delegate reference that every forwarding method uses, so callers can reach
     * MmcService operations that are not forwarded here.
     */
    public MmcService getMmcService() {
        return mmcService;
    }

    /**
     * Replaces the delegate used by all later calls; nothing here guards against a null argument
     * or synchronises with calls already running.
     */
    public void setMmcService(MmcService mmcService) {
        this.mmcService = mmcService;
    }

}
