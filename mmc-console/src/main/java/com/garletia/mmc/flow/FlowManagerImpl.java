/*
 * Serves flow listings and flow commands for standalone servers and clusters, and most operations
 * first check a permission through accessControlManager. Single-server reads go through flowCache.
 * Cluster and group listings start one task per server on executor, wait on a latch, then use
 * ClusterFlowBuilder to merge the node flows into one flow per FlowId. Commands put the server id
 * into RemoteContext before each flowServiceAdaptor call, so a cluster target becomes one call per
 * node, and then mark that server's cache entry dirty and refresh it. Batch commands catch
 * failures and return the FlowIds that failed instead of throwing, and every collaborator must be
 * set through its setter before use.
 */
package com.garletia.mmc.flow;

import com.garletia.common.remoting.RemoteContext;
import com.garletia.mmc.ClusterFlowBuilder;
import com.garletia.mmc.ClusterManager;
import com.garletia.mmc.Endpoint;
import com.garletia.mmc.FavoriteManager;
import com.garletia.mmc.Flow;
import com.garletia.mmc.FlowId;
import com.garletia.mmc.FlowManager;
import com.garletia.mmc.MuleTargetId;
import com.garletia.mmc.Router;
import com.garletia.mmc.Server;
import com.garletia.mmc.ServerDownException;
import com.garletia.mmc.ServerManager;
import com.garletia.mmc.adaptor.FlowServiceAdaptor;
import com.garletia.mmc.agent.v3.dto.EndpointInfo;
import com.garletia.mmc.agent.v3.dto.FlowInfo;
import com.garletia.mmc.agent.v3.dto.RouterInfo;
import com.garletia.mmc.agent.v3.exception.AuditNotEnabledException;
import com.garletia.mmc.agent.v3.exception.FlowNotFoundException;
import com.garletia.mmc.flow.transformer.Transformer;
import com.garletia.mmc.util.MmcServerUtil;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.ee.common.dto.Cluster;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.query.QueryException;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.security.User;
import org.mule.galaxy.util.SecurityUtils;
import org.springframework.remoting.RemoteConnectFailureException;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;

/**
 * Keeps no per-call state beyond its injected collaborators, so fetch tasks running on executor
 * threads can call back into listFlows on this same instance.
 */
public class FlowManagerImpl implements FlowManager, FlowRefresher {
    private final Log log = LogFactory.getLog(getClass());
    /**
     * Only getRemoteFlows reads this prefix; flows whose name starts with it are dropped before
     * conversion and never reach callers.
     */
    private static final String HIDDEN_FLOW_PREFIX = "_internal";
    
    /**
     * Keyed by the exact runtime class of each FlowInfo, because toDTO looks up by getClass(); a
     * subclass of a registered class therefore has no match and is rejected.
     */
    private final Map<Class<? extends FlowInfo>, Transformer> transformers;
    private AccessControlManager accessControlManager;
    private ServerManager serverManager;
    private ClusterManager clusterManager;
    private FlowServiceAdaptor flowServiceAdaptor;
    /**
     * Runs the one-per-server fetch tasks of listFlowsForServers, while the calling thread blocks
     * until every task has counted down.
     */
    private Executor executor;
    private FavoriteManager favoriteManager;
    private SessionFactory sessionFactory;
    /**
     * Holds per-server flow lists shared by all users; commands mark a server's entry dirty and
     * refresh it after changing a flow on that server.
     */
    private FlowCache flowCache;

    /**
     * The transformer map is the only dependency taken at construction; every other collaborator
     * arrives by setter.
     */
    public FlowManagerImpl(Map<Class<? extends FlowInfo>, Transformer> transformers) {
        this.transformers = transformers;
    }

    /**
     * A standalone target is answered directly by getServerFlow. For a cluster, the flow is looked
     * up on every node id, and any node missing it throws FlowNotFoundException, so a cluster view
     * is built only when all nodes have the flow. The node flows are then merged, and the
     * favourite flag is read for the cluster id rather than for a node id.
     */
    @Override
    public Flow getFlow(MuleTargetId muleTargetId, FlowId flowId, boolean refreshStats) throws FlowNotFoundException, ServerDownException, Exception {
        accessControlManager.assertAccess("FLOW_LIST");
        if (MuleTargetId.TargetType.STANDALONE.equals(muleTargetId.getTargetType())) {
            return getServerFlow(muleTargetId.getId(), flowId, refreshStats);
        }
        List<String> serverIds = this.getServerIdsForTarget(muleTargetId);
        List<Flow> nodeFlows = new ArrayList<Flow>();
        for (String serverId : serverIds) {
            Flow flow = getServerFlow(serverId, flowId, refreshStats);
            nodeFlows.add(flow);
        }
        // Looked up after the node fetches and used only for the id and name given to the merged
        // flow.
        Cluster cluster = clusterManager.getClusterById(muleTargetId.getId());
        Flow result = ClusterFlowBuilder.createFlow(cluster.getId(), cluster.getName(), nodeFlows);
        result.setFavorite(favoriteManager.isFavoriteService(SecurityUtils.getCurrentUser().getId(),
                                                             result.getMuleTargetId().getId(),
                                                             result.getFlowId()));
        return result;
    }

    public Flow getServerFlow(String serverId, FlowId flowId, boolean refreshStatus) throws FlowNotFoundException,
            ServerDownException, Exception {
        List<Flow> flows = flowCache.getFlows(SecurityUtils.getCurrentUser().getId(), serverId, true);
        Flow flow = null;
        // Fetched before the search so that its name and id can be written onto the matching flow.
        Server server = serverManager.getServer(serverId, false);

        for (Flow f : flows) {
            // A flow matches on an equal FlowId, or when the cached flow has no application and
            // the requested application equals the cached flow's name. For example, a request
            // whose application is "orders" finds a cached flow named "orders" with a null
            // application.
            if (flowId.equals(f.getFlowId()) || (f.getFlowId().getApplication() == null && flowId.getApplication() != null && flowId.getApplication()
                    .equals(f.getFlowId().getName()))) {
                flow = f;
                break;
            }
        }
        // The favourite flag is set for the current user on the matched flow, then the server's
        // name and a standalone target id are written onto it.
        if (flow != null) {
            flow.setFavorite(favoriteManager.isFavoriteService(SecurityUtils.getCurrentUser().getId(), serverId, flow.getFlowId()));
            fillServerDetails(flow, server);
            return flow;
        }

        // Reaching here means no cached flow matched; the exception carries the agent-side FlowId
        // built by toDTO.
        throw new FlowNotFoundException(toDTO(flowId));
    }

    /**
     * Copies only application and name into the agent DTO type that FlowNotFoundException takes.
     */
    private com.garletia.mmc.agent.v3.dto.FlowId toDTO(FlowId flowId) {
        com.garletia.mmc.agent.v3.dto.FlowId id = new com.garletia.mmc.agent.v3.dto.FlowId();
        id.setApplication(flowId.getApplication());
        id.setName(flowId.getName());

        return id;
    }

    /**
     * Overwrites the target name and id so that a flow fetched from a node reads as belonging to
     * that standalone server; listFlowsForGroup relies on this id to find the node's cluster.
     */
    protected void fillServerDetails(Flow flow, Server server) {
        flow.setMuleTargetName(server.getName());
        flow.setMuleTargetId(MuleTargetId.standAloneInstance(server.getId()));
    }

    protected void fillClusterDetails(Flow flow, Cluster cluster) {
        flow.setMuleTargetName(cluster.getName());
        flow.setMuleTargetId(MuleTargetId.standAloneInstance(cluster.getId()));
    }

    /**
     * Resolves the current user and delegates, so favourite flags reflect the caller.
     */
    @Override
    public List<Flow> listFlows(MuleTargetId muleTargetId, boolean refreshStats) throws ServerDownException, Exception {
        return listFlows(SecurityUtils.getCurrentUser().getId(), muleTargetId, refreshStats);
    }

    /**
     * For a cluster, node flows are grouped by FlowId and each group becomes one merged flow. For
     * example, nodes A and B each reporting flow f give one list [fA, fB] and one cluster flow.
     * The result order follows HashMap iteration and is unspecified. Any other target type is read
     * from the cache for the given user.
     */
    @Override
    public List<Flow> listFlows(final String userId, MuleTargetId muleTargetId, boolean refreshStats) throws ServerDownException,
            Exception {
        accessControlManager.assertAccess("FLOW_LIST");
        if (MuleTargetId.TargetType.CLUSTER.equals(muleTargetId.getTargetType())) {
            List<Flow> response = listFlowsForCluster(muleTargetId.getId(), refreshStats);
            // Fetched only for the id and name passed to ClusterFlowBuilder for each group.
            Cluster cluster = clusterManager.getClusterById(muleTargetId.getId());
            Map<FlowId, List<Flow>> flowsById = new HashMap<FlowId, List<Flow>>();
            for (Flow flow : response) {
                List<Flow> flowsThisId = flowsById.get(flow.getFlowId());
                if (null == flowsThisId) {
                    flowsThisId = new ArrayList<Flow>();
                    flowsById.put(flow.getFlowId(), flowsThisId);
                }
                flowsThisId.add(flow);
            }
            List<Flow> result = new ArrayList<Flow>();
            for (List<Flow> flowsWithId : flowsById.values()) {
                Flow clusterFlow = ClusterFlowBuilder.createFlow(cluster.getId(), cluster.getName(), flowsWithId);
                result.add(clusterFlow);
            }
            return result;
        } else {
            // the cache is shared by all users: each flow's favourite flag is the user's
            List<Flow> flows = flowCache.getFlows(userId, muleTargetId.getId(), refreshStats);
            for (Flow flow : flows) {
                flow.setFavorite(favoriteManager.isFavoriteService(userId, muleTargetId.getId(), flow.getFlowId()));
            }
            return flows;
        }
    }

    /**
     * Lists flows node by node with no merging; each flow carries its own node's server id and
     * name.
     */
    @Override
    public List<Flow> listFlowsForCluster(final String clusterId, boolean refreshStats) throws AccessException, NotFoundException, RegistryException, IOException {
        accessControlManager.assertAccess("FLOW_LIST");
        List<Server> nodes = clusterManager.getNodes(clusterId);
        return listFlowsForServers(nodes, refreshStats);
    }

    /**
     * Collects the group's servers plus every node of the group's clusters and fetches all their
     * flows in parallel. Flows from servers that are not cluster nodes are kept as they are, while
     * node flows are merged into one flow per cluster and FlowId. The combined list is then sorted
     * by name.
     */
    @Override
    public List<Flow> listFlowsForGroup(final String groupId, boolean refreshStats) throws QueryException, RegistryException, NotFoundException, IOException, AccessException, ServerDownException {
        accessControlManager.assertAccess("FLOW_LIST");
        // Asks for the group's servers from offset 0 with size -1 and no filter; the returned data
        // list is then extended in place with cluster nodes.
        Results<Server>groupServers = serverManager.getServersForGroup(groupId, 0, -1, null);
        List<Server>servers = groupServers.getData();
        // nodeClusterMap maps a node's server id to its cluster and idClusterMap maps a cluster id
        // to its cluster; the merge step below reads both.
        Map<String, Cluster> nodeClusterMap = new HashMap<String, Cluster>();
        Map<String, Cluster> idClusterMap = new HashMap<String, Cluster>();
        List<Cluster> clusters = clusterManager.getClustersForGroup(groupId);
        for (Cluster cluster : clusters) {
            idClusterMap.put(cluster.getId(), cluster);
            List<Server> nodes = clusterManager.getNodes(cluster.getId());
            servers.addAll(nodes);
            for (Server node : nodes) {
                String nodeId = node.getId();
                nodeClusterMap.put(nodeId, cluster);
            }
        }
        // at this point, we'll have a list of servers.
        List<Flow> allServerResponse = listFlowsForServers(servers, refreshStats);
        // returned list of flows may contain duplicates in cluster configurations, filter those out.
        List<Flow> flows = new ArrayList<Flow>();
        // flowIdMap gathers every server's flow for a FlowId regardless of cluster, while
        // clusterFlowMap keeps each cluster's distinct FlowIds in first-seen order.
        Map<FlowId, List<Flow>> flowIdMap = new HashMap<FlowId, List<Flow>>();
        Map<String, List<FlowId>> clusterFlowMap = new HashMap<String, List<FlowId>>();
        for (Flow flow : allServerResponse) {
            FlowId flowId = flow.getFlowId();
            List<Flow> flowsForId = flowIdMap.get(flowId);
            if (null == flowsForId) {
                flowsForId = new ArrayList<Flow>();
                flowIdMap.put(flowId, flowsForId);
            }
            flowsForId.add(flow);
            // now get information about clustering
            String serverId = flow.getMuleTargetId().getId();
            // Looked up by the server id that fillServerDetails wrote onto the flow during the
            // fetch.
            Cluster cluster = nodeClusterMap.get(serverId);
            if (null != cluster) {
                List<FlowId> flowIdsForCluster = clusterFlowMap.get(cluster.getId());
                if (null == flowIdsForCluster) {
                    flowIdsForCluster = new ArrayList<FlowId>();
                    clusterFlowMap.put(cluster.getId(), flowIdsForCluster);
                }
                // Keeps one entry per FlowId even though several nodes of the cluster report it.
                if (!flowIdsForCluster.contains(flowId)) {
                    flowIdsForCluster.add(flowId);
                }
            } else {
                // Servers that are not cluster nodes are listed directly.
                flows.add(flow);
            }
        }
        // now we need to merge flows, as necessary.
        List<Flow> clusterFlows = new ArrayList<Flow>();
        // For each cluster and FlowId, only the flows in flowIdMap whose server belongs to this
        // cluster are merged, because the same FlowId can also come from standalone servers or
        // other clusters. For example, if f exists on node n1 of cluster C and on standalone
        // server s, only n1's flow goes into C's merged flow; s's copy was already added above.
        for (String clusterId : clusterFlowMap.keySet()) {
            Cluster cluster = idClusterMap.get(clusterId);
            List<FlowId> flowIds = clusterFlowMap.get(clusterId);
            for (FlowId flowId : flowIds) {
                List<Flow> nodeFlows = new ArrayList<Flow>();
                for (Flow f : flowIdMap.get(flowId)) {
                    Cluster nodeCluster = nodeClusterMap.get(f.getMuleTargetId().getId());
                    if (null != nodeCluster && clusterId.equals(nodeCluster.getId())) {
                        nodeFlows.add(f);
                    }
                }
                Flow clusterFlow = ClusterFlowBuilder.createFlow(clusterId, cluster.getName(), nodeFlows);
                clusterFlows.add(clusterFlow);
            }
        }
        flows.addAll(clusterFlows);
        // now we're going to sort flows
        Collections.sort(flows, new Comparator<Flow>() {
            @Override
            public int compare(Flow f1, Flow f2) {
                String key1 = f1.getName();
                String key2 = f2.getName();
                if ((null == key1) && (null != key2)) {
                    return -1;
                } else if ((null != key1) && (null == key2)) {
                    return 1;
                } else if ((null == key1) && (null == key2)) {
                    return 0;
                } else {
                    // Now we need to compare flow names
                    // TODO: Make this locale sensitive
                    return key1.compareToIgnoreCase(key2);
                }
            }
        });

        // Inflate favorites
        for (Flow flow : flows) {
            // Only merged cluster flows are updated here; standalone flows already carry a flag
            // set by listFlows during the fetch.
            if (flow.getMuleTargetId().getTargetType().equals(MuleTargetId.TargetType.CLUSTER)) {
                flow.setFavorite(favoriteManager.isFavoriteService(SecurityUtils.getCurrentUser().getId(),
                                                                   flow.getMuleTargetId().getId(),
                                                                   flow.getFlowId()));
            }
        }

        return flows;
    }


    /**
     * Submits one task per server and waits for all of them. A server that fails is only logged at
     * trace level and contributes nothing, so the result may hold flows from fewer servers than
     * requested. Flows arrive in completion order in a synchronized list. With an empty server
     * list the latch starts at zero and the wait returns at once.
     */
    private List<Flow> listFlowsForServers(List<Server> servers, boolean refreshStats) throws QueryException, RegistryException, NotFoundException, IOException, AccessException {
        accessControlManager.assertAccess("FLOW_LIST");

        final List<Flow> flows = Collections.synchronizedList(new ArrayList<Flow>());

        final CountDownLatch latch = new CountDownLatch(servers.size());

        // Captured on the calling thread so that each task can pass the caller's id on, since the
        // tasks run on executor threads.
        final User user = SecurityUtils.getCurrentUser();
        for (final Server s : servers) {
            Runnable fetcher = new Runnable() {
                public void run() {
                    try {
                        FlowManagerImpl.this.listFlowsInTransaction(user, s, flows, refreshStats);
                    } catch (Exception e) {
                        log.trace("Could not retrieve services for server " + s.getName(), e);
                    } finally {
                        // Counting down in finally means a failing task still releases the wait; a
                        // task that never runs keeps the caller blocked.
                        latch.countDown();
                    }
                }
            };
            executor.execute(fetcher);
        }

        try {
            latch.await();
        } catch (InterruptedException e) {
        }

        // Copied into a plain list so that callers do not receive the synchronized list the tasks
        // wrote to.
        List<Flow> flows2 = new ArrayList<Flow>();
        flows2.addAll(flows);

        return flows2;
    }

    /**
     * Runs the standalone listFlows for one server inside a JCR transaction and inside
     * SecurityUtils.doPrivileged. It then writes that server's details onto each flow and appends
     * them to the shared list. Errors inside the privileged block are logged at trace level and
     * swallowed, so that server adds nothing.
     */
    protected void listFlowsInTransaction(final User user, final Server s, final List<Flow> flows, final boolean refreshStats)
            throws IOException, RepositoryException {
        JcrUtil.doInTransaction(sessionFactory, new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                SecurityUtils.doPrivileged(new Runnable() {
                    public void run() {
                        try {
                            List<Flow> flowsForServer = FlowManagerImpl.this.listFlows(user.getId(), MuleTargetId.standAloneInstance(s.getId()), refreshStats);
                            for (Flow svc : flowsForServer) {
                                fillServerDetails(svc, s);
                            }

                            flows.addAll(flowsForServer);
                        } catch (Exception e) {
                            log.trace("Could not retrieve services for server " + s.getName(), e);
                        }
                    }
                });

                // The callback has no result to hand back to doInTransaction.
                return null;
            }

        });

    }

    /**
     * Fetches live flow info from the agent for one server, skips names that carry the hidden
     * prefix and converts the rest. A null serverId returns an empty list without calling the
     * adaptor, and a connection failure is reported as ServerDownException.
     */
    @Override
    public List<Flow> getRemoteFlows(String userId, String serverId) throws ServerDownException, Exception {
        accessControlManager.assertAccess("FLOW_LIST");
        RemoteContext.setServerId(serverId);

        List<Flow> dtos = new ArrayList<Flow>();

        if (serverId != null) {
            try {
                List<? extends FlowInfo> flows = flowServiceAdaptor.getFlows();
                for (FlowInfo flow : flows) {
                	// For example, a flow named "_internalMonitor" is skipped, while a flow with a
                	// null name is kept.
                	if (flow.getFlowId().getName() != null && flow.getFlowId().getName().startsWith(HIDDEN_FLOW_PREFIX)) {
                		continue;
                	}
                    dtos.add(toDTO(userId, serverId, flow));
                }
            } catch (RemoteConnectFailureException e) {
                throw new ServerDownException();
            }
        }

        return dtos;
    }

    /**
     * Picks the transformer by exact runtime class and sets a standalone target id for this
     * server, whatever transform produced. The favourite flag is set only when a user id is given;
     * otherwise it keeps the value transform left.
     */
    private Flow toDTO(String userId, String serverId, FlowInfo flowInfo) {

        if (!transformers.containsKey(flowInfo.getClass())) {
            throw new IllegalArgumentException("No transformer for <" + flowInfo.getClass() + ">");
        }

        Flow flow = transformers.get(flowInfo.getClass()).transform(flowInfo);

        flow.setMuleTargetId(MuleTargetId.standAloneInstance(serverId));

        if (userId != null) {
            flow.setFavorite(favoriteManager.isFavoriteService(userId, serverId, flow.getFlowId()));
        }
        return flow;
    }

    
    /**
     * Each single-server command follows the same order: check FLOW_CONTROL, put the server id
     * into RemoteContext, call the adaptor, then mark the cache entry dirty and refresh it with a
     * null user so that later reads see the new state.
     */
    @Override
    public void startFlow(String serverId, FlowId flowId, long ttlInMs) throws Exception {
        accessControlManager.assertAccess("FLOW_CONTROL");
        RemoteContext.setServerId(serverId);
        flowServiceAdaptor.start(flowId);

        flowCache.setDirty(serverId);
        flowCache.refreshFlows(null, serverId);
    }

    /**
     * Same sequence as startFlow, but pauses the flow.
     */
    @Override
    public void pauseFlow(String serverId, FlowId flowId) throws Exception {
        accessControlManager.assertAccess("FLOW_CONTROL");
        RemoteContext.setServerId(serverId);

        flowServiceAdaptor.pause(flowId);
        flowCache.setDirty(serverId);
        flowCache.refreshFlows(null, serverId);
    }

    /**
     * Same sequence as startFlow, but stops the flow.
     */
    @Override
    public void stopFlow(String serverId, FlowId flowId) throws Exception {
        accessControlManager.assertAccess("FLOW_CONTROL");

        RemoteContext.setServerId(serverId);

        flowServiceAdaptor.stop(flowId);
        flowCache.setDirty(serverId);
        flowCache.refreshFlows(null, serverId);
    }

    /**
     * Each map entry pairs a target with the flows to pause on it. If the target's nodes cannot be
     * resolved or any node is unreachable, all of that entry's flows are reported and none is
     * touched, so a cluster is paused on all of its nodes or on none. Otherwise each flow is
     * paused on each node, and a FlowId that fails on k nodes appears k times in the result. Cache
     * refresh failures are ignored.
     */
    @Override
    public List<FlowId> pauseFlows(Map<MuleTargetId,List<FlowId>> flowIds) {
        List<FlowId> couldNotPause = new ArrayList<FlowId>();
        for (Map.Entry<MuleTargetId,List<FlowId>> entry : flowIds.entrySet()) {
            List<String> serverIds = null;
            try {
                serverIds = this.getServerIdsForTarget(entry.getKey());
            } catch (Exception e) {
                // Impossible to find any nodes exception for this target.  All flows should be added.
                for (FlowId flowId : entry.getValue()) {
                    couldNotPause.add(flowId);
                }
                log.error(e.getMessage(), e);
                continue;
            }
            
            boolean error = false;
            List<String> unreachableServerIds = null;
            try {
                // A non-empty list of unreachable ids, or an exception from the check itself,
                // counts as a failure for the whole entry.
                unreachableServerIds = MmcServerUtil.verifyServerStatus(serverIds, serverManager);
                error = !unreachableServerIds.isEmpty();
            } catch (Exception e) {
                error = true;
                log.error(e.getMessage(), e);
            }
            if (error) {
                // One of the servers was unreachable.  Add them all to the failed list.
                for (FlowId flowId : entry.getValue()) {
                    couldNotPause.add(flowId);
                }
                continue;
            }

            for (String serverId : serverIds) {
                // Set once per server before its inner loop, so every pause call in that loop is
                // made with this server id in RemoteContext.
                RemoteContext.setServerId(serverId);
                for (FlowId flowId : entry.getValue()) {
                    try {
                        flowServiceAdaptor.pause(flowId);
                    } catch (Exception e) {
                        couldNotPause.add(flowId);
                        log.error(e.getMessage(), e);
                    }
                }
                try {
                    flowCache.setDirty(serverId);
                    flowCache.refreshFlows(null, serverId);
                } catch (Exception e) {
                    // ignore.
                }
            }
        }
        return couldNotPause;
    }

    /**
     * A standalone target yields its own id; any other type is looked up as a cluster and yields
     * that cluster's node ids. An empty cluster throws IllegalStateException, which batch commands
     * turn into failures for the whole entry and single-target calls pass on to their caller.
     */
    private List<String> getServerIdsForTarget(MuleTargetId targetId) throws AccessException, NotFoundException, RegistryException, ServerDownException, IOException {
        List<String> result = new ArrayList<String>();
        if (MuleTargetId.TargetType.STANDALONE.equals(targetId.getTargetType())) {
            result.add(targetId.getId());
        } else {
            String clusterId = targetId.getId();
            Cluster cluster = clusterManager.getClusterById(clusterId);
            result.addAll(cluster.getNodeServerIds());
            if (result.isEmpty()) {
                throw new IllegalStateException(String.format("Cluster \"%s\" (%s) does not have any nodes", cluster.getName(), clusterId));
            }
        }
        return result;
    }

    /**
     * Same structure as pauseFlows but starts flows, except that AuditNotEnabledException from the
     * adaptor does not count as a failure and the flow is recorded as starting.
     */
    @Override
    public List<FlowId> startFlows(Map<MuleTargetId,List<FlowId>> flowIds, long ttl) {
        List<FlowId> couldNotStart = new ArrayList<FlowId>();
        List<AbstractMap.SimpleImmutableEntry<String, FlowId>> starting = new ArrayList<AbstractMap.SimpleImmutableEntry<String, FlowId>>();
        for (Map.Entry<MuleTargetId,List<FlowId>> entry : flowIds.entrySet()) {
            List<String> serverIds = null;
            try {
                serverIds = this.getServerIdsForTarget(entry.getKey());
            } catch (Exception e) {
                // Impossible to find any nodes exception for this target.  All flows should be added.
                for (FlowId flowId : entry.getValue()) {
                    couldNotStart.add(flowId);
                }
                log.error(e.getMessage(), e);
                continue;
            }
            boolean error = false;
            List<String> unreachableServerIds = null;
            try {
                unreachableServerIds = MmcServerUtil.verifyServerStatus(serverIds, serverManager);
                error = !unreachableServerIds.isEmpty();
            } catch (Exception e) {
                error = true;
                log.error(e.getMessage(), e);
            }
            if (error) {
                // One of the servers was unreachable.  Add them all to the failed list.
                for (FlowId flowId : entry.getValue()) {
                    couldNotStart.add(flowId);
                }
                continue;
            }

            for (String serverId : serverIds) {
                RemoteContext.setServerId(serverId);
                for (FlowId flowId : entry.getValue()) {
                    try {
                        flowServiceAdaptor.start(flowId);
                    } catch (AuditNotEnabledException e) {
                        // Deliberately ignored.
                    } catch (Exception e) {
                        couldNotStart.add(flowId);
                        log.error(e.getMessage(), e);
                        // Skips recording this server and flow pair as starting.
                        continue;
                    }
                    starting.add(new AbstractMap.SimpleImmutableEntry<String, FlowId>(serverId,flowId));
                }
                try {
                    flowCache.setDirty(serverId);
                    flowCache.refreshFlows(null, serverId);
                } catch (Exception e) {
                    // ignore.
                }
            }
        }
        return couldNotStart;
    }

    /**
     * Same structure as startFlows but stops flows; AuditNotEnabledException again does not count
     * as a failure.
     */
    @Override
    public List<FlowId> stopFlows(Map<MuleTargetId,List<FlowId>> flowIds) {
        List<FlowId> couldNotStop = new ArrayList<FlowId>();
        for (Map.Entry<MuleTargetId,List<FlowId>> entry : flowIds.entrySet()) {
            List<String> serverIds = null;
            try {
                serverIds = this.getServerIdsForTarget(entry.getKey());
            } catch (Exception e) {
                // Impossible to find any nodes exception for this target.  All flows should be added.
                for (FlowId flowId : entry.getValue()) {
                    couldNotStop.add(flowId);
                }
                log.error(e.getMessage(), e);
                continue;
            }
            boolean error = false;
            List<String> unreachableServerIds = null;
            try {
                unreachableServerIds = MmcServerUtil.verifyServerStatus(serverIds, serverManager);
                error = !unreachableServerIds.isEmpty();
            } catch (Exception e) {
                error = true;
                log.error(e.getMessage(), e);
            }
            if (error) {
                // One of the servers was unreachable.  Add them all to the failed list.
                for (FlowId flowId : entry.getValue()) {
                    couldNotStop.add(flowId);
                }
                continue;
            }

            for (String serverId : serverIds) {
                RemoteContext.setServerId(serverId);
                for (FlowId flowId : entry.getValue()) {
                    try {
                        flowServiceAdaptor.stop(flowId);
                    } catch (AuditNotEnabledException e) {
                        // Deliberately ignored.
                    } catch (Exception e) {
                        couldNotStop.add(flowId);
                        log.error(e.getMessage(), e);
                    }
                }
                try {
                    flowCache.setDirty(serverId);
                    flowCache.refreshFlows(null, serverId);
                } catch (Exception e) {
                    // ignore.
                }
            }
        }
        return couldNotStop;
    }

    /**
     * Unlike the other batch commands, this one has no reachability check and no cache refresh.
     * Each failed clear on each node adds the FlowId to the result once more.
     */
    @Override
    public List<FlowId> clearFlowStatistics(Map<MuleTargetId,List<FlowId>> flowIds) {
        List<FlowId> couldNotClear = new ArrayList<FlowId>();
        for (Map.Entry<MuleTargetId,List<FlowId>> entry : flowIds.entrySet()) {
            List<String> serverIds = null;
            try {
                serverIds = this.getServerIdsForTarget(entry.getKey());
            } catch (Exception e) {
                // Impossible to find any nodes exception for this target.  All flows should be added.
                for (FlowId flowId : entry.getValue()) {
                    couldNotClear.add(flowId);
                }
                log.error(e.getMessage(), e);
                continue;
            }

            for (String serverId : serverIds) {
                RemoteContext.setServerId(serverId);
                for (FlowId flowId : entry.getValue()) {
                    try {
                        flowServiceAdaptor.clearStatistics(flowId);
                    } catch (Exception e) {
                        couldNotClear.add(flowId);
                        log.error(e.getMessage(), e);
                    }
                }
            }
        }
        return couldNotClear;
    }

    /**
     * Clears statistics on one server and stops at the first failure, which is thrown; the cache
     * is not marked dirty.
     */
    @Override
    public void clearFlowStatistics(String serverId, List<FlowId> flowIds) throws ServerDownException, FlowNotFoundException {
        accessControlManager.assertAccess("FLOW_CONTROL");

        RemoteContext.setServerId(serverId);
        for (FlowId flowId : flowIds) {
            flowServiceAdaptor.clearStatistics(flowId);
        }
    }

    /**
     * All target servers must be reachable before any is touched; otherwise a
     * FlowNotFoundException is thrown with a message chosen by target type. Each server then gets
     * the same endpoint start call in turn, and a failure on one node stops the loop while earlier
     * nodes stay changed.
     */
    @Override
    public void startEndpoints(MuleTargetId muleTargetId, FlowId id, List<String> endpointNames) throws FlowNotFoundException,
            Exception {
        accessControlManager.assertAccess("ENDPOINT_CONTROL");
        List<String> serverIds = this.getServerIdsForTarget(muleTargetId);
        boolean error = false;
        List<String> unreachableServerIds = null;
        try {
            
            unreachableServerIds = MmcServerUtil.verifyServerStatus(serverIds, serverManager);
            error = !unreachableServerIds.isEmpty();
        } catch (Exception e) {
            error = true;
            log.error(e.getMessage(), e);
        }
        if (error) {
            String msg = "";
            if (MuleTargetId.TargetType.CLUSTER.equals(muleTargetId.getTargetType())) {
                msg = "The endpoint could not be started because not all nodes in the cluster could be reached.";
            } else {
                msg = "The endpoint could not be started because the server could not be reached.";
            }
            throw new FlowNotFoundException(msg);
        }
        for (String serverId : serverIds) {
            RemoteContext.setServerId(serverId);
            flowServiceAdaptor.startEndpoints(id, endpointNames);
        }
    }

    /**
     * Mirrors startEndpoints for stopping endpoints, with the same all-or-nothing reachability
     * check before any call.
     */
    @Override
    public void stopEndpoints(MuleTargetId muleTargetId, FlowId id, List<String> endpointNames) throws FlowNotFoundException, Exception {
        accessControlManager.assertAccess("ENDPOINT_CONTROL");
        List<String> serverIds = this.getServerIdsForTarget(muleTargetId);
        boolean error = false;
        List<String> unreachableServerIds = null;
        try {
            
            unreachableServerIds = MmcServerUtil.verifyServerStatus(serverIds, serverManager);
            error = !unreachableServerIds.isEmpty();
        } catch (Exception e) {
            error = true;
            log.error(e.getMessage(), e);
        }
        if (error) {
            String msg = "";
            if (MuleTargetId.TargetType.CLUSTER.equals(muleTargetId.getTargetType())) {
                msg = "The endpoint could not be stopped because not all nodes in the cluster could be reached.";
            } else {
                msg = "The endpoint could not be stopped because the server could not be reached.";
            }
            throw new FlowNotFoundException(msg);
        }
        for (String serverId : serverIds) {
            RemoteContext.setServerId(serverId);
            flowServiceAdaptor.stopEndpoints(id, endpointNames);
        }
    }

    /**
     * For a cluster, the first node's routers are the reference, and every other node must report
     * the same number of routers with every name found in the reference, or
     * IllegalArgumentException is thrown. Only the reference list is converted, so the statistics
     * come from the first node alone. A standalone target reads its single server.
     */
    @Override
    public List<Router> getRouters(MuleTargetId muleTargetId, FlowId flowId) throws FlowNotFoundException, Exception {
        accessControlManager.assertAccess("FLOW_LIST");
        List<String> serverIds = this.getServerIdsForTarget(muleTargetId);
        // Let's check to ensure the routers are the same for this flow
        // on all serverIds.

        // TODO: Instead of just checking, we could return a map of responses
        // so that we return responses for the ones that match and then report
        // back the ones that don't.
        List<Router> result = null;
        if (MuleTargetId.TargetType.CLUSTER.equals(muleTargetId.getTargetType())) {
            // getServerIdsForTarget never returns an empty list, so index 0 always exists here.
            String firstId = serverIds.get(0);
            RemoteContext.setServerId(firstId);
            List<RouterInfo> reference = flowServiceAdaptor.getRouters(flowId);
            for (String serverId : serverIds) {
                if (serverId.equals(firstId)) {
                    continue;
                }
                RemoteContext.setServerId(serverId);
                List<RouterInfo> routers = flowServiceAdaptor.getRouters(flowId);
                // Equal counts plus every name found in the reference means the sets match when
                // names are unique. For example, [a, b] checked against [b, a] passes, and [a, c]
                // checked against [a, b] fails on c.
                if (routers.size() != reference.size()) {
                    throw new IllegalArgumentException(String.format("Cluster nodes are not consistent.  End points are not the same on servers %s and %s in cluster %s.", firstId, serverId, muleTargetId.getId()));
                }
                for (RouterInfo router : routers) {
                    boolean found = false;
                    for (RouterInfo refRouter : reference) {
                        if (refRouter.getName().equals(router.getName())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        throw new IllegalArgumentException(String.format("Cluster nodes are not consistent.  Server %s has a router \"%s\" that is not in all nodes in cluster %s", serverId, router.getName(), muleTargetId.getId()));
                    }
                }
            }
            result = toRouterDtos(reference);
        } else {
            RemoteContext.setServerId(serverIds.get(0));
            result = toRouterDtos(flowServiceAdaptor.getRouters(flowId));
        }
        return result;
    }

    /**
     * Copies each RouterInfo field by field, keeping input order, and converts its endpoints
     * through toEndpointDtos.
     */
    private List<Router> toRouterDtos(List<RouterInfo> routerInfos) {
        List<Router> result = new ArrayList<Router>();
        for (RouterInfo routerInfo : routerInfos) {
            Router router = new Router();
            router.setName(routerInfo.getName());
            router.setCaughtMessages(routerInfo.getCaughtMessages());
            router.setNotRouted(routerInfo.getNotRouted());
            router.setTotalRecorded(routerInfo.getTotalRecorded());
            router.setTotalRouted(routerInfo.getTotalRouted());
            router.setEndpoints(toEndpointDtos(routerInfo.getEndpoints()));
            router.setInbound(routerInfo.isInbound());
            result.add(router);
        }
        return result;
    }

    /**
     * Applies the same reference check as getRouters but compares endpoints by id rather than
     * name; the first node's endpoints are returned.
     */
    @Override
    public List<Endpoint> getEndpoints(MuleTargetId muleTargetId, FlowId flowId) throws FlowNotFoundException, Exception {
        accessControlManager.assertAccess("FLOW_LIST");
        List<String> serverIds = this.getServerIdsForTarget(muleTargetId);

        // now ensure the endpoints are the same across nodes in a cluster.
        List<Endpoint> result = null;
        if (MuleTargetId.TargetType.CLUSTER.equals(muleTargetId.getTargetType())) {
            String firstId = serverIds.get(0);
            RemoteContext.setServerId(firstId);
            List<EndpointInfo> reference = flowServiceAdaptor.getEndpoints(flowId);
            for (String serverId : serverIds) {
                if (serverId.equals(firstId)) {
                    continue;
                }
                RemoteContext.setServerId(serverId);
                List<EndpointInfo> endpoints = flowServiceAdaptor.getEndpoints(flowId);
                if (endpoints.size() != reference.size()) {
                    throw new IllegalArgumentException(String.format("Cluster nodes are not consistent.  End points are not the same on servers %s and %s in cluster %s.", firstId, serverId, muleTargetId.getId()));
                }
                for (EndpointInfo endpoint : endpoints) {
                    boolean found = false;
                    for (EndpointInfo refEndpoint : reference) {
                        if (refEndpoint.getId().equals(endpoint.getId())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        throw new IllegalArgumentException(String.format("Cluster nodes are not consistent.  Server %s has an endpoint \"%s\" that is not in all nodes in cluster %s", serverId, endpoint.getId(), muleTargetId.getId()));
                    }
                }
            }
            result = toEndpointDtos(reference);
        } else {
            RemoteContext.setServerId(serverIds.get(0));
            result = toEndpointDtos(flowServiceAdaptor.getEndpoints(flowId));
        }
        return result;
    }


    /**
     * Requires ENDPOINT_CONTROL rather than FLOW_CONTROL. Clears every given flow on every node
     * without a reachability check; the first failure is thrown and skips the remaining calls.
     */
    @Override
    public void clearRouterStatistics(MuleTargetId muleTargetId, List<FlowId> flowIds) throws ServerDownException, FlowNotFoundException, AccessException, NotFoundException, RegistryException, IOException {
        accessControlManager.assertAccess("ENDPOINT_CONTROL");
        List<String> serverIds = this.getServerIdsForTarget(muleTargetId);
        for (String serverId : serverIds) {
            RemoteContext.setServerId(serverId);
            for (FlowId flowId : flowIds) {
                flowServiceAdaptor.clearRouterStatistics(flowId);
            }
        }
    }

    /**
     * Copies each EndpointInfo field by field while keeping input order; an empty input gives an
     * empty list.
     */
    protected final List<Endpoint> toEndpointDtos(List<EndpointInfo> endpointInfos) {
        List<Endpoint> endpoints = new ArrayList<Endpoint>(endpointInfos.size());
        for (EndpointInfo endpointInfo : endpointInfos) {
            Endpoint endpoint = new Endpoint();
            endpoint.setAddress(endpointInfo.getAddress());
            endpoint.setConnector(endpointInfo.getConnector());
            endpoint.setFiltered(endpointInfo.isFiltered());
            endpoint.setId(endpointInfo.getId());
            endpoint.setRoutedMessages(endpointInfo.getRoutedMessages());
            endpoint.setStatus(endpointInfo.getStatus());
            endpoint.setSynchronous(endpointInfo.isSynchronous());
            endpoint.setTx(endpointInfo.isTx());
            endpoint.setType(endpointInfo.getType());
            endpoints.add(endpoint);
        }
        return endpoints;
    }

    /**
     * Only marks the server's entry dirty, without the refresh that the flow commands run
     * afterwards.
     */
    @Override
    public void setDirtyServer(String serverId) {
        flowCache.setDirty(serverId);
    }

    public void setServerManager(ServerManager serverManager) {
        this.serverManager = serverManager;
    }

    public void setFlowServiceAdaptor(FlowServiceAdaptor flowServiceAdaptor) {
        this.flowServiceAdaptor = flowServiceAdaptor;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public void setFavoriteManager(FavoriteManager favoriteManager) {
        this.favoriteManager = favoriteManager;
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public void setFlowCache(FlowCache serviceCache) {
        this.flowCache = serviceCache;
    }

    public void setAccessControlManager(AccessControlManager accessControlManager) {
        this.accessControlManager = accessControlManager;
    }

    public ClusterManager getClusterManager() {
        return clusterManager;
    }

    public void setClusterManager(ClusterManager clusterManager) {
        this.clusterManager = clusterManager;
    }
}
