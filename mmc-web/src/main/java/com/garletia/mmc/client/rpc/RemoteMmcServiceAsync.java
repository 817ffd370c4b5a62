/*
 * Declares the browser-side asynchronous calls of a remote management service covering servers,
 * server groups, flows, auditing, thread pools, clusters, destinations and charts. Every method
 * returns void and delivers its outcome through the trailing AsyncCallback: onSuccess receives a
 * value of the callback's generic type, and onFailure receives any failure, as GWT RPC prescribes.
 * Ten of the flow and audit operations take a map from MuleTargetId to a list of FlowId, so one
 * call can act on several flows across several targets. Results arrive after the calling code has
 * moved on, so any UI update must happen inside the callback.
 */
package com.garletia.mmc.client.rpc;

import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.AsyncCallback;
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
import com.garletia.mmc.ServerFlowId;
import com.garletia.mmc.ThreadPoolInfo;

import java.util.List;

import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.ee.common.dto.RuntimeInformation;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.SunThread;
import org.mule.galaxy.ee.common.dto.ThreadStackResult;
import org.mule.galaxy.ee.common.rpc.RemoteDiscoveryServiceAsync;
import org.mule.galaxy.ee.common.rpc.RemoteServerServiceAsync;

/**
 * Extends three other async interfaces, so a single proxy of this type also carries every call
 * those interfaces declare, alongside the calls listed here.
 */
public interface RemoteMmcServiceAsync extends RemoteServerServiceAsync, RemoteDiscoveryServiceAsync, 
			RemoteDeploymentServiceAsync {
	
	public void getServersCount(AsyncCallback<Long> callback);
	
	public void getServerGroupsWithoutChildren(AsyncCallback<java.util.List<ServerGroup>> callback);
	
	/**
	 * The result is a map from string to Exception, so problems with individual entries can arrive
	 * through onSuccess; a caller needs to inspect that map as well as handle onFailure.
	 */
	public void unregisterServers(java.util.Collection<java.lang.String> ids, AsyncCallback<java.util.Map<java.lang.String, java.lang.Exception>> callback);
	
	/**
	 * Servers and clusters have separate add and remove calls for groups. Each takes a collection
	 * of ids plus one group id, and its Void callback only signals completion or failure.
	 */
	public void addToGroup(java.util.Collection<java.lang.String> serverIds, java.lang.String groupId, AsyncCallback<Void> callback);
	
	public void addClustersToGroup(java.util.Collection<java.lang.String> clusterIds, java.lang.String groupId, AsyncCallback<Void> callback);
	
	public void removeFromGroup(java.util.Collection<java.lang.String> serverIds, java.lang.String groupId, AsyncCallback<Void> callback);
	
	public void removeClustersFromGroup(java.util.Collection<java.lang.String> clusterIds, java.lang.String groupId, AsyncCallback<Void> callback);
	
	public void listMuleContextProperties(java.lang.String serverId, AsyncCallback<java.util.List<PropertyMap>> callback);
	
	public void listAllServerProperties(java.lang.String serverId, AsyncCallback<java.util.List<PropertyMap>> callback);
	
	public void listRuntimeInformation(java.lang.String serverId, AsyncCallback<RuntimeInformation> callback);
	
	public void listThreads(java.lang.String serverId, AsyncCallback<java.util.List<SunThread>> callback);
	
	public void getThreadStackResult(java.lang.String serverId, java.lang.String threadId, AsyncCallback<ThreadStackResult> callback);
	
	public void killThread(java.lang.String serverId, java.lang.String threadId, AsyncCallback<Void> callback);
	
	/**
	 * Routers and endpoints are addressed by a MuleTargetId plus a FlowId, while per-server calls
	 * such as listThreads take a plain string id, so the two identifier forms cannot be swapped in
	 * these signatures.
	 */
	public void getRouters(MuleTargetId serverId, FlowId flowId, AsyncCallback<java.util.List<Router>> callback);
	
	public void getEndpoints(MuleTargetId serverId, FlowId flowId, AsyncCallback<java.util.List<Endpoint>> callback);
	
	/**
	 * One call both sets and clears a favorite: passing false for favorite uses the same
	 * signature, along with the string server id, FlowId, server group id and remote flag.
	 */
	public void setFavorite(java.lang.String serverId, boolean favorite, FlowId flowId, java.lang.String serverGroupId, boolean remote, AsyncCallback<Void> callback);
	
	public void listFavoriteFlows(AsyncCallback<java.util.List<Flow>> callback);
	
	public void getFlow(MuleTargetId serverId, FlowId flowId, AsyncCallback<Flow> callback);
	
	/**
	 * Paging follows the GXT convention that offset is the index of the first row and limit is the
	 * page size, so offset 40 with limit 20 requests the third page of twenty. The
	 * PagingLoadResult carries the rows together with their offset and total length, which a
	 * paging toolbar uses to show position.
	 */
	public void listFlows(int offset, int limit, MuleTargetId serverId, java.lang.String search, boolean showExternal, AsyncCallback<PagingLoadResult<Flow>> callback);
	
	/**
	 * Has the same paging contract as listFlows, but is scoped by a server group id instead of a
	 * MuleTargetId.
	 */
	public void listFlowsForGroup(int offset, int limit, java.lang.String serverGroupId, java.lang.String search, boolean showExternal, AsyncCallback<PagingLoadResult<Flow>> callback);
	
	// audit
	public void captureNextAuditBatch(java.util.Map<MuleTargetId,java.util.List<FlowId>> serverFlowsMap, 
			AsyncCallback<java.util.List<FlowId>> callback);
	
	/**
	 * Among the audit calls, only this one also takes a list of batch numbers and a batchOnly
	 * flag; like the pause, continue and clear calls, it answers with a list of FlowId.
	 */
	public void stopAuditing(java.util.Map<MuleTargetId,java.util.List<FlowId>> serverFlowsMap, java.util.List<Integer> batchNumbers, boolean batchOnly, AsyncCallback<java.util.List<FlowId>> callback);
	
	public void pauseAuditing(java.util.Map<MuleTargetId,java.util.List<FlowId>> serverFlowsMap, 
			AsyncCallback<java.util.List<FlowId>> callback);
	
	public void continueAuditing(java.util.Map<MuleTargetId,java.util.List<FlowId>> serverFlowsMap, 
			AsyncCallback<java.util.List<FlowId>> callback);
	
	/**
	 * Of the calls that take the target-to-flows map, this is the only one with a period argument,
	 * given in seconds (60 means one minute), and the only one answering with an
	 * AuditStartedResponse instead of a FlowId list.
	 */
	public void startAuditing(java.util.Map<MuleTargetId,java.util.List<FlowId>> serverFlowsMap, 
			long batchPeriodInSeconds, AsyncCallback<AuditStartedResponse> callback);
	
	public void clearAuditMessages(java.util.Map<MuleTargetId,java.util.List<FlowId>> serverFlowsMap, 
			AsyncCallback<java.util.List<FlowId>> callback);
	
	/**
	 * There are two overloads of getAuditMessages. This one reads a single flow's batch by number.
	 * The next takes a map from FlowId to batch number and answers with a map from FlowId to
	 * AuditMessages, so several flows on one server can be read in a single round trip.
	 */
	public void getAuditMessages(java.lang.String serverId, FlowId flowId, 
			long batchNumber, AsyncCallback<AuditMessages> callback);
	
	public void getAuditMessages(java.lang.String serverId, java.util.Map<FlowId,Long> flowIdBatchMap, 
			AsyncCallback<java.util.Map<FlowId,AuditMessages>> callback);
	
	public void getAuditMessage(java.lang.String serverId, FlowId flowId, java.lang.String messageId, AsyncCallback<AuditMessageHolder> callback);
	
	public void getAuditStatus(java.lang.String serverId, FlowId flowId, AsyncCallback<AuditStatus> callback);
	
	public void getAuditedFlows(AsyncCallback<java.util.List<ServerFlowId>> callback);
	
	/**
	 * Lifecycle calls for single servers, server lists and clusters answer with string-to-string
	 * maps instead of Void, so their outcomes must be read in onSuccess.
	 */
	public void stop(java.lang.String serverId, AsyncCallback<java.util.Map<java.lang.String, java.lang.String>> callback);
	
	public void restart(java.lang.String serverId, AsyncCallback<java.util.Map<java.lang.String, java.lang.String>> callback);
	
	public void pauseService(java.lang.String serverId, FlowId flowId, AsyncCallback<Void> callback);
	
	public void startEndpoints(MuleTargetId serverId, FlowId flowId, java.util.List<java.lang.String> endpointsList, AsyncCallback<Void> callback);
	
	public void stopEndpoints(MuleTargetId serverId, FlowId flowId, java.util.List<java.lang.String> endpointsList, AsyncCallback<Void> callback);
	
	public void stopServers(java.util.List<java.lang.String> ids, AsyncCallback<java.util.Map<java.lang.String, java.lang.String>> callback);
	
	public void restartServers(java.util.List<java.lang.String> ids, AsyncCallback<java.util.Map<java.lang.String, java.lang.String>> callback);
	
	/**
	 * Unlike pauseFlows and stopFlows, startFlows takes an extra long time argument.
	 */
	public void startFlows(java.util.Map<MuleTargetId, java.util.List<FlowId>> serverFlowsMap, long time, AsyncCallback<java.util.List<FlowId>> callback);
	
	public void pauseFlows(java.util.Map<MuleTargetId, java.util.List<FlowId>> serverFlowsMap, AsyncCallback<java.util.List<FlowId>> callback);
	
	public void stopFlows(java.util.Map<MuleTargetId, java.util.List<FlowId>> serverFlowsMap, AsyncCallback<java.util.List<FlowId>> callback);
	
	public void clearFlowStatistics(java.util.Map<MuleTargetId,java.util.List<FlowId>> serverFlowsMap, AsyncCallback<java.util.List<FlowId>> callback);
	
	public void clearRouterStatistics(MuleTargetId serverId, FlowId flowId, AsyncCallback<Void> callback);
	
	/**
	 * getThreadPools is overloaded: this form takes only an id, the next adds a muleContext
	 * string, and both return a list of ThreadPoolInfo. updateThreadingProfile sends a single
	 * ThreadPoolInfo back for an id.
	 */
	public void getThreadPools(java.lang.String id, AsyncCallback<java.util.List<ThreadPoolInfo>> callback);
	
	public void getThreadPools(java.lang.String id, java.lang.String muleContext, AsyncCallback<java.util.List<ThreadPoolInfo>> callback);
	
	public void updateThreadingProfile(java.lang.String id, ThreadPoolInfo threadPoolInfo, AsyncCallback<Void> callback);
	
	// Clustering
	public void canCreateCluster(AsyncCallback<Boolean> isProfessional);
	
	/**
	 * Takes a name, a description, the member server ids and a multicast flag, and passes the
	 * resulting ClusterData to the callback. supportMulticastDisabled separately answers a Boolean
	 * for one server id.
	 */
	public void createCluster(java.lang.String name, java.lang.String description, 
			java.util.List<java.lang.String> serverIds, boolean multicastEnabled, AsyncCallback<ClusterData> callback);
	
	public void supportMulticastDisabled(java.lang.String serverId, AsyncCallback<Boolean> callback);
	
	public void addToCluster(java.util.List<java.lang.String> serverIds, java.lang.String clusterId, AsyncCallback<ClusterData> callback);
	
	public void removeFromCluster(java.util.List<java.lang.String> serverIds, java.lang.String clusterId, AsyncCallback<ClusterData> callback);
	
	public void getClusters(AsyncCallback<java.util.List<ClusterData>> callback);
	
	public void getClusteredNodes(AsyncCallback<java.util.Map<Server, ClusterData>> callback);
	
	public void getAvailableNodes(AsyncCallback<java.util.List<Server>> callback);
	
	public void getNodesForCluster(java.lang.String id, AsyncCallback<java.util.List<Server>> callback);
	
	public void getClusterById(java.lang.String clusterId, AsyncCallback<ClusterData> callback);
	
	/**
	 * Unlike getClusters, this group-scoped query answers with a GXT ListLoadResult, which wraps
	 * the list so it can feed a GXT list loader directly.
	 */
	public void getClustersForGroup(java.lang.String serverGroupId, AsyncCallback<ListLoadResult<ClusterData>> callback);
	
	public void deleteCluster(java.lang.String clusterId, AsyncCallback<Void> callback);
	
	// bulk operations
	public void deleteClusters(java.util.List<java.lang.String> clusterIds, AsyncCallback<java.util.Map<java.lang.String, java.lang.String>> callback);
	
	public void stopClusters(java.util.List<java.lang.String> clusterIds, AsyncCallback<java.util.Map<java.lang.String, java.lang.String>> callback);
	
	public void stopCluster(java.lang.String clusterId, AsyncCallback<java.util.Map<java.lang.String, java.lang.String>> callback);
	
	public void restartCluster(java.lang.String clusterId, AsyncCallback<java.util.Map<java.lang.String, java.lang.String>> callback);
	
	public void restartClusters(java.util.List<java.lang.String> clusterIds, AsyncCallback<java.util.Map<java.lang.String, java.lang.String>> callback);
	
	/**
	 * Destination operations take two string lists, target ids and destinations. They answer with
	 * a list of string-to-string maps rather than the single map that the server and cluster
	 * lifecycle calls return.
	 */
	public void stopDestinations(java.util.List<java.lang.String> muleTargetIds, java.util.List<java.lang.String> destinations, AsyncCallback<java.util.List<java.util.Map<java.lang.String, java.lang.String>>> callback);
	
	public void restartDestinations(java.util.List<java.lang.String> muleTargetIds, java.util.List<java.lang.String> destinations, AsyncCallback<java.util.List<java.util.Map<java.lang.String, java.lang.String>>> callback);
	
	public void getClusterCount(AsyncCallback<Long> callback);
	
	public void getTotalDestinationCount(AsyncCallback<Long> callback);
	
	/**
	 * Uses the same offset and limit paging as listFlows, restricted to the given ids.
	 * getTotalDestinationCount supplies an overall count through its own call.
	 */
	public void getDestinations(java.util.List<java.lang.String> ids, int offset, int limit, AsyncCallback<PagingLoadResult<MuleServerTypeDestination>> callback);
	
	public void getClusterOverviewPortlet(java.lang.String clusterId, AsyncCallback<ClusterData> callback);

	/**
	 * The chart calls name their callback parameter async, but they behave like every other method
	 * here. saveCharts sends the chart definitions together with a list of colour strings.
	 */
	public void getServersCharts(java.lang.String serverId, AsyncCallback<List<ChartDefinition>> async);
	
	public void saveCharts(List<ChartDefinition> charts, List<String> colors, AsyncCallback<Void> async);

  /**
   * Returns the same ServerGroup list type as getServerGroupsWithoutChildren, through a separate
   * call.
   */
  public void getEmptyServerGroups(AsyncCallback<List<ServerGroup>> async);

}
