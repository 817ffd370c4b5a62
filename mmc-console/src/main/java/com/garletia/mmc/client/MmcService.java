/*
 * Combines the server, discovery and deployment operations it inherits with the console's other
 * remote calls: server groups, server properties, thread pools and threads, flows, message
 * auditing, server and cluster lifecycle, destinations and charts. Many batch calls take a map
 * from MuleTargetId to lists of FlowId and return a list of FlowId. Several methods declare no
 * checked exception, among them every audit call, stopServers, restartServers, the cluster stop
 * and restart calls and the destination stop and restart calls. Failures there can only arrive
 * unchecked or inside the returned value.
 */
package com.garletia.mmc.client;

import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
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

import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.ee.common.dto.RuntimeInformation;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.SunThread;
import org.mule.galaxy.ee.common.dto.ThreadStackResult;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

/**
 * An implementation must also implement every method of the three parent interfaces.
 */
public interface MmcService extends ServerService, DiscoveryService, DeploymentService {

    /**
     * Returns a boxed Long, while getClusterCount and getTotalDestinationCount return a primitive
     * long.
     */
    Long getServersCount();

   List<ServerGroup> getServerGroupsWithoutChildren() throws RPCException;

   /**
    * Per-entry outcomes come back as a map from String to Exception, so callers must check the
    * map's values as well as catching RPCException.
    */
   Map<String, Exception> unregisterServers(Collection<String> servers) throws RPCException;

   /**
    * Declares ItemNotFoundException as well as RPCException, as removeFromGroup does, while the
    * cluster variants declare only RPCException.
    */
   void addToGroup(Collection<String> servers, String group) throws ItemNotFoundException, RPCException;

   void addClustersToGroup(Collection<String> clusters, String group) throws RPCException;

   void removeFromGroup(Collection<String> servers, String group) throws ItemNotFoundException, RPCException;

   void removeClustersFromGroup(Collection<String> clusters, String group) throws RPCException;

   List<PropertyMap> listMuleContextProperties(String serverId) throws RPCException;

   List<PropertyMap> listAllServerProperties(String serverId) throws RPCException;

   RuntimeInformation listRuntimeInformation(String serverId) throws RPCException;

   List<ThreadPoolInfo> getThreadPools(String serverId) throws RPCException;

   /**
    * An overload that narrows the result to the pool named threadPoolName.
    */
   List<ThreadPoolInfo> getThreadPools(String serverId, String threadPoolName) throws RPCException;

   void updateThreadingProfile(String serverId, ThreadPoolInfo threadPoolInfo) throws RPCException;

   List<SunThread> listThreads(String serverId) throws RPCException;

   ThreadStackResult getThreadStackResult(String serverId, String threadName) throws RPCException;

   void killThread(String serverId, String threadName) throws RPCException;

   //-------------------------- FLOWS ---------------------
   void setFavorite(String serverId, boolean isVeridic, FlowId flowId, String flowName, boolean favorite) throws RPCException;

   /**
    * Takes no arguments and, like listFlows and getFlow, may throw ServerDownException.
    */
   List<Flow> listFavoriteFlows() throws RPCException, ServerDownException;

   PagingLoadResult<Flow> listFlows(int offset, int limit, MuleTargetId targetId, String sortField, boolean ascending)
         throws RPCException, ServerDownException;

   /**
    * The group variant declares ItemNotFoundException instead of ServerDownException.
    */
   PagingLoadResult<Flow> listFlowsForGroup(int offset, int limit, String groupId, String sortField, boolean ascending)
         throws RPCException, ItemNotFoundException;

   Flow getFlow(MuleTargetId muleId, FlowId flowId) throws  RPCException, ServerDownException;

   List<Router> getRouters(MuleTargetId muleId, FlowId flowId) throws  RPCException;

   List<Endpoint> getEndpoints(MuleTargetId muleId, FlowId flowId) throws  RPCException;

   List<FlowId> captureNextAuditBatch(Map<MuleTargetId, List<FlowId>> muleMap);

   /**
    * Unlike the other audit batch calls, this one also takes a list of Integer client channel ids
    * and the boolean b.
    */
   List<FlowId> stopAuditing(Map<MuleTargetId, List<FlowId>> flowsMap, List<Integer> clientChannelIds, boolean b);

   List<FlowId> pauseAuditing(Map<MuleTargetId, List<FlowId>> muleMap);

   List<FlowId> continueAuditing(Map<MuleTargetId, List<FlowId>> muleMap);

   List<FlowId> clearAuditMessages(Map<MuleTargetId, List<FlowId>> muleMap);

   AuditMessages getAuditMessages(String muleId, FlowId flowId, long startingFromId);

   /**
    * Batch form of the call above: each FlowId maps to its own starting id, and the results come
    * back keyed by FlowId.
    */
   Map<FlowId, AuditMessages> getAuditMessages(String muleId, Map<FlowId, Long> flowLastIds);

   AuditMessageHolder getAuditMessage(String muleId, FlowId flowId, String messageId);

   AuditStatus getAuditStatus(String muleId, FlowId flowId);

   List<ServerFlowId> getAuditedFlows();

   void stop(String target) throws RPCException;

   void restart(String target) throws RPCException;

   void pauseService(String muleId, FlowId flowId) throws RPCException;
   
   /**
    * The only flow batch call that also takes a timeout.
    */
   List<FlowId> startFlows(Map<MuleTargetId, List<FlowId>> targets, long timeout) throws RPCException;
   
   List<FlowId> pauseFlows(Map<MuleTargetId, List<FlowId>> targets) throws RPCException;

   List<FlowId> stopFlows(Map<MuleTargetId, List<FlowId>> targets) throws RPCException;

   void startEndpoints(MuleTargetId muleId,FlowId flowId, List<String> endpointNames) throws RPCException;
   
   void stopEndpoints(MuleTargetId muleId,FlowId flowId, List<String> endpointNames) throws RPCException;

   /**
    * Returns a map of String to String and declares no checked exception, as restartServers below
    * does.
    */
   Map<String, String> stopServers(List<String> serverId);

   Map<String, String> restartServers(List<String> serverId);

   List<FlowId> clearFlowStatistics(Map<MuleTargetId, List<FlowId>> targets) throws RPCException;

   void clearRouterStatistics(MuleTargetId muleId, FlowId flowId) throws RPCException;

   Boolean canCreateCluster() throws RPCException;

   /**
    * Takes the new cluster's name, customFlag, member server ids and startOnSave, and returns a
    * ClusterData.
    */
   ClusterData createCluster(String clusterName, String customFlag, List<String> serverIds, boolean startOnSave) throws RPCException;

   ClusterData addToCluster(List<String> servers, String clusterId) throws RPCException;

   ClusterData removeFromCluster(List<String> servers, String clusterId) throws RPCException;

   List<ClusterData> getClusters() throws RPCException;
   
   Boolean supportMulticastDisabled(String serverId);
   
   Map<Server, ClusterData> getClusteredNodes() throws RPCException;

   List<Server> getAvailableNodes() throws RPCException;

   ClusterData getClusterById(String clusterId) throws RPCException;

   ListLoadResult<ClusterData> getClustersForGroup(String groupId) throws RPCException;

   /**
    * Single deletion returns nothing, whereas deleteClusters returns a map of String to String for
    * the batch.
    */
   void deleteCluster(String id) throws RPCException;

   Map<String, String> deleteClusters(List<String> ids) throws RPCException;

   List<Server> getNodesForCluster(String id) throws RPCException;

   Map<String, String> stopClusters(List<String> ids);

   Map<String, String> stopCluster(String id);

   Map<String, String> restartCluster(String id);

   Map<String, String> restartClusters(List<String> ids);

   long getClusterCount();

   long getTotalDestinationCount();

   /**
    * Paged by start and limit over the destinations named in the list passed as all.
    */
   PagingLoadResult<MuleServerTypeDestination> getDestinations(List<String> all, int start, int limit)
           throws RPCException;

   /**
    * Returns a list of String maps and declares no checked exception, as restartDestinations does.
    */
   List<Map<String, String>> stopDestinations(List<String> all, List<String> strings);
   
   List<Map<String, String>> restartDestinations(List<String> all, List<String> strings);

   ClusterData getClusterOverviewPortlet(String clusterId) throws RPCException;

   List<ChartDefinition> getServersCharts(String serverId) throws RPCException, ItemNotFoundException;

   /**
    * Declares ItemNotFoundException as well as RPCException, as getServersCharts does.
    */
   void saveCharts(List<ChartDefinition> charts, List<String> serverIds)
           throws RPCException, ItemNotFoundException;

   List<ServerGroup> getEmptyServerGroups();

   /**
    * Takes a single long client channel id and returns an AuditStartedResponse; like the other
    * audit calls, it declares no checked exception.
    */
   AuditStartedResponse startAuditing(Map<MuleTargetId, List<FlowId>> muleMap, long clientChannelId);

    /**
     * Interface members are implicitly public, so this modifier changes nothing.
     */
    public void clearDeploymentsCache();
}
