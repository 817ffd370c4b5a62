/*
 * Stores Cluster records through the reflection DAO under "clusters" and answers lookups by node
 * ids, group ids, name, id or text. Before returning, each lookup recomputes every returned
 * cluster's health from its node servers and saves the cluster when that health changed. Node
 * servers are resolved through serverManager, so it must be set before any lookup or group change
 * runs. Group changes run inside a JCR transaction and apply the same group change to each node
 * server of the cluster. The class is bound to ServerHealthEvent, but its handler only logs the
 * event.
 */
package com.garletia.mmc.cluster;

import com.garletia.common.server.ServerHealthEvent;
import com.garletia.mmc.Server;
import com.garletia.mmc.ServerManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.ee.common.dto.Cluster;
import org.mule.galaxy.event.annotation.BindToEvent;
import org.mule.galaxy.event.annotation.OnEvent;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.impl.jcr.onm.AbstractReflectionDao;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.query.QueryException;
import org.mule.galaxy.security.AccessException;
import org.springmodules.jcr.JcrCallback;

@BindToEvent(ServerHealthEvent.class)
public class ClusterDAOImpl extends AbstractReflectionDao<Cluster> implements ClusterDAO {
    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Set through setServerManager; until then it is null and every method that resolves nodes
     * would fail on it.
     */
    public ServerManager serverManager;

    public ClusterDAOImpl() throws Exception {
        super(Cluster.class, "clusters", true);
    }

    /**
     * A cluster is matched when any one of its node server ids is in nodeIds; the break stops the
     * inner loop so a cluster with several matching nodes is added only once. Note that the health
     * update before returning can save clusters as a side effect.
     */
    @Override public List<Cluster> getClustersWithNodeIds(List<String> nodeIds) throws AccessException, NotFoundException, RegistryException {
        List<Cluster>allClusters = listAll();
        List<Cluster>result = new ArrayList<>();
        for(Cluster cluster: allClusters) {
            List<String> clusterNodeIds = cluster.getNodeServerIds();
            for(String aClusterNodeId : clusterNodeIds) {
                if(nodeIds.contains(aClusterNodeId)) {
                    result.add(cluster);
                    break;
                }
            }
        }
        updateHealth(result);
        return result;
    }

    @Override public List<Cluster> getClustersForGroups(List<String> groupIds) throws AccessException, NotFoundException, RegistryException {
        List<Cluster>allClusters = listAll();
        // The literal id "all" anywhere in the list skips filtering and returns every stored
        // cluster, still with health refreshed.
        if(groupIds.contains("all")) {
            updateHealth(allClusters);
            return allClusters;
        }

        List<Cluster>result = new ArrayList<>();
        for(Cluster cluster : allClusters) {
            List<String> clusterGroupIds = cluster.getGroupIds();
            for(String clusterGroupId : clusterGroupIds) {
                if(groupIds.contains(clusterGroupId)) {
                    result.add(cluster);
                    break;
                }
            }
        }
        updateHealth(result);
        return result;
    }

    @Override  public int getClusterCountForGroup(String groupId) throws AccessException, NotFoundException, RegistryException {
        // Counts through the full lookup, so it also refreshes and possibly saves the health of
        // each matched cluster.
        return getClustersForGroup(groupId).size();
    }

    @Override public List<Cluster> getClustersForGroup(String groupId) throws AccessException, NotFoundException, RegistryException {
        // groupId may hold several ids separated by commas: "g1,g2" becomes ["g1","g2"], and
        // "g1,all" returns every cluster. Parts are not trimmed, so "g1, g2" looks for " g2".
        return getClustersForGroups(Arrays.asList(groupId.split(",")));
    }

    /**
     * Gathers the node ids of all clusters into a set, then keeps only the servers of group "all"
     * whose id is in none of them. Cluster health is not refreshed here.
     */
    @Override public List<Server> getAvailableNodes() throws QueryException, AccessException, RegistryException, NotFoundException {
        List<Cluster>allClusters = listAll();
        Set<String>allClusteredNodeIds = new HashSet<>();
        for(Cluster cluster : allClusters) {
            List<String> clusterNodeIds = cluster.getNodeServerIds();
            allClusteredNodeIds.addAll(clusterNodeIds);
        }

        List<Server>result = new ArrayList<>();
        Results<Server>allNodes = serverManager.getServersForGroup("all", 0, -1, null);

        // Now find nodes that are not part of clusters
        for(Server server : allNodes.getData()) {
            String serverId = server.getId();
            if(allClusteredNodeIds.contains(serverId)) {
                // We found a cluster node - so we want none of it
            } else {
                result.add(server);
            }
        }

        return result;
    }

    public ServerManager getServerManager() {
        return serverManager;
    }

    public void setServerManager(ServerManager serverManager) {
        this.serverManager = serverManager;
    }

    @Override public Cluster getClusterById(String clusterId) throws NotFoundException, AccessException, RegistryException {
        // Refreshes and may save the cluster's health before handing it back.
        Cluster result = get(clusterId);
        updateHealth(result);
        return result;
    }

    @Override public List<Cluster> getClustersByName(String name) throws NotFoundException, AccessException, RegistryException {
        List<Cluster>result = find("name", name);
        // A null or empty match list is reported as NotFoundException carrying the searched name,
        // so callers never receive an empty list.
        if(null != result && !result.isEmpty()) {
            updateHealth(result);
            return result;
        }

        throw new NotFoundException(name);
    }

    @Override public void deleteCluster(String clusterId) throws AccessException, NotFoundException, RegistryException {
        // Blank ids are rejected here, before delete is reached.
        if(StringUtils.isBlank(clusterId)) {
            throw new IllegalArgumentException("The cluster id must be a valid UUID and cannot be blank");
        }

        delete(clusterId);
    }

    @Override public void addClustersToGroup(final Collection<String> clusterIds, final String groupId) throws IOException, RepositoryException {
        // All clusters are processed in one transaction callback. Checked exceptions are wrapped
        // in RuntimeException because doInJcr may only throw IOException or RepositoryException;
        // the first failure ends the loop for the remaining ids.
        JcrUtil.doInTransaction(getSessionFactory(), new JcrCallback() {
            @Override public Object doInJcr(Session session) throws IOException, RepositoryException {
                for(String clusterId: clusterIds) {
                    try {
                        Cluster cluster = getClusterById(clusterId);
                        List<String>groupIds = cluster.getGroupIds();
                        // Clusters already in the group are left untouched, so repeating the call
                        // adds no duplicate group id and does not re-add the nodes.
                        if(!groupIds.contains(groupId)) {
                            groupIds.add(groupId);
                            cluster.setGroupIds(groupIds);
                            save(cluster);

                            // add any nodes in this cluster to the group as well
                            for(Server node : getNodes(cluster)) {
                                // Each node is added to the group with its own call, one
                                // single-element list per server.
                                serverManager.addServersToGroup(
                                        Collections.singletonList(node.getId()), groupId);
                            }
                        }
                    } catch (AccessException e) {
                        throw new RuntimeException(e);
                    } catch (NotFoundException e) {
                        throw new RuntimeException(e);
                    } catch (RegistryException e) {
                        throw new RuntimeException(e);
                    } catch (DuplicateItemException e) {
                        throw new RuntimeException(e);
                    } catch (PolicyException e) {
                        throw new RuntimeException(e);
                    }
                }
                return null;
            }
        });
    }

    @Override public void removeClustersFromGroup(final Collection<String> clusterIds, final String groupId) {
        JcrUtil.doInTransaction(getSessionFactory(), new JcrCallback() {
            @Override public Object doInJcr(Session session) throws IOException, RepositoryException {
                for(String clusterId: clusterIds) {
                    try {
                        Cluster cluster = getClusterById(clusterId);
                        List<String>groupIds = cluster.getGroupIds();
                        // Only clusters currently in the group are changed; the cluster is saved
                        // before its nodes are removed from the group one server at a time.
                        if(groupIds.contains(groupId)) {
                            groupIds.remove(groupId);
                            cluster.setGroupIds(groupIds);
                            save(cluster);

                            // remove any nodes in this cluster from the group as well
                            for(Server node : getNodes(cluster)) {
                                serverManager.removeServersFromGroup(
                                        Collections.singletonList(node.getId()), groupId);
                            }
                        }
                    } catch (AccessException e) {
                        throw new RuntimeException(e);
                    } catch (NotFoundException e) {
                        throw new RuntimeException(e);
                    } catch (RegistryException e) {
                        throw new RuntimeException(e);
                    } catch (DuplicateItemException e) {
                        throw new RuntimeException(e);
                    } catch (PolicyException e) {
                        throw new RuntimeException(e);
                    }
                }
                return null;
            }
        });
    }

    @Override
    public List<Cluster> find(String text, int limit) throws AccessException, NotFoundException, RegistryException {
        // A null search text becomes empty, which makes the pattern ".*.*" and so matches every
        // cluster name.
        if(null == text) {
            text = "";
        }
        // We do a very course grained search - anything goes...
        Pattern pattern = Pattern.compile(".*" + Pattern.quote(text) + ".*");

        // allocate our result set
        List<Cluster>result = new ArrayList<>();

        // list all clusters and filter them by the search string
        List<Cluster>allClusters = listAll();
        for(Cluster cluster: allClusters) {
            // name
            String name = cluster.getName();
            Matcher matcher = pattern.matcher(name);
            if(matcher.matches()) {
                result.add(cluster);
            }
        }

        updateHealth(result);
        return result;
    }

    private void updateHealth(List<Cluster>clusters) throws AccessException, NotFoundException, RegistryException {
        for(Cluster cluster : clusters) {
            updateHealth(cluster);
        }
    }

    /**
     * Compares the stored status and up count with those computed from the nodes now, keeping the
     * transient restart states until they resolve, and saves only on a change. AccessException is
     * swallowed, so a cluster the caller cannot access is still returned, with its stored health
     * left as is.
     */
    private void updateHealth(Cluster cluster) throws NotFoundException, RegistryException {
        try {
            List<Server> nodes = getNodes(cluster);
            // The old status and up count are captured before any change and compared at the save
            // step.
            Cluster.ClusterStatus oldStatus = cluster.getClusterStatus();
            long oldNodesUpCount = cluster.getNodesUpCount();

            long totalNodes = nodes.size();
            int nodesUpCount = countNodesUp(nodes);

            // Check initial state to see if there's another transient state we need to maintain until that resolves
            // for instance, if we're waiting for all nodes to restart, we need to keep that status until we
            // have all nodes up.
            Cluster.ClusterStatus currentStatus = cluster.getClusterStatus();
            logger.debug(String.format("Initial status for cluster \"%s\" is %s", cluster.getName(), currentStatus));
            // While WAITING_FOR_RESTART, a cluster with any node down moves to STARTING. With all
            // nodes up it keeps waiting until 240000 ms after lastRestarted: restarted at t and
            // checked at t+300000, it gets a final status.
            if (Cluster.ClusterStatus.WAITING_FOR_RESTART.equals(cluster.getClusterStatus())) {
                if (nodesUpCount < totalNodes) {
                    logger.debug(String.format("Cluster \"%s\" status: STARTING", cluster.getName()));
                    cluster.setClusterStatus(Cluster.ClusterStatus.STARTING);
                } else {
                    // check the timeout for this cluster
                    long lastRestarted = cluster.getLastRestarted().getTimeInMillis();
                    // default timeout to 4 minutes to start a cluster completely
                    long timeout = lastRestarted + 240000;
                    Date now = new Date();
                    if (now.getTime() > timeout) {
                        logger.warn(String.format("Cluster \"%s\" timed out waiting for re-start", cluster.getName()));
                        setStatus(cluster, nodesUpCount, totalNodes);
                    }
                }
            } else if (Cluster.ClusterStatus.STARTING.equals(currentStatus)) {
                // A STARTING cluster gets its final status as soon as all nodes are up; otherwise
                // it stays STARTING until 240000 ms after lastRestarted, then takes OK, WARN or
                // ERROR from the current count.
                if (nodesUpCount == totalNodes) {
                    setStatus(cluster, nodesUpCount, totalNodes);
                } else {
                    // check the timeout for this cluster
                    long lastRestarted = cluster.getLastRestarted().getTimeInMillis();
                    // default timeout to 4 minutes to start a cluster completely
                    long timeout = lastRestarted + 240000;
                    Date now = new Date();
                    if (now.getTime() > timeout) {
                        logger.warn(String.format("Cluster \"%s\" start-up timed out", cluster.getName()));
                        setStatus(cluster, nodesUpCount, totalNodes);
                    }
                }
            } else {
                // Any other status is recomputed on every call.
                setStatus(cluster, nodesUpCount, totalNodes);
            }

            // save
            if (!cluster.getClusterStatus().equals(oldStatus) || oldNodesUpCount != cluster.getNodesUpCount()) {
                try {
                    this.save(cluster);
                } catch (DuplicateItemException e) {
                    logger.error(String.format("Unexpected duplicate cluster \"%s\"", cluster.getName()));
                }
            }
        } catch (AccessException ae) {
            // smother any access errors to this cluster.  you can still list, but not act at this point.
        }
    }

    /**
     * A node counts as up only when its last health status equals "ok", ignoring case; any other
     * value counts as down.
     */
    private int countNodesUp(List<Server> nodes) {
        int nodesUpCount = 0;
        for (Server node : nodes) {
            String nodeStatus = node.getHealth().getLastStatus();
            if ("ok".equalsIgnoreCase(nodeStatus)) {
                nodesUpCount += 1;
            }
        }
        return nodesUpCount;
    }

    private void setStatus(Cluster cluster, long nodesUpCount, long totalNodes) throws NotFoundException {
        Cluster.ClusterStatus newStatus = Cluster.ClusterStatus.OK;
        // With 3 nodes: 3 up gives OK, 1 or 2 up gives WARN, 0 up gives ERROR. A cluster with no
        // resolvable nodes has 0 of 0 up and so gets OK.
        if (nodesUpCount == totalNodes) {
            newStatus = Cluster.ClusterStatus.OK;
        } else if (nodesUpCount > 0 && nodesUpCount < totalNodes) {
            newStatus = Cluster.ClusterStatus.WARN;
        } else {
            newStatus = Cluster.ClusterStatus.ERROR;
        }
        logger.debug(String.format("Cluster \"%s\" status: %s; %d node(s) of %d total are up", cluster.getName(), newStatus, nodesUpCount, totalNodes));
        // The up count is stored alongside the status so the next refresh can tell whether a save
        // is needed.
        cluster.setNodesUpCount(nodesUpCount);
        cluster.setClusterStatus(newStatus);
    }

    /**
     * Ids for which serverManager returns null are skipped, so the total used for health counts
     * only servers that still exist.
     */
    private List<Server> getNodes(Cluster cluster) throws AccessException, NotFoundException, RegistryException {
        List<Server>result = new ArrayList<>();
        for(String serverId: cluster.getNodeServerIds()) {
            Server server = serverManager.getServer(serverId);
            if(null != server) {
                result.add(server);
            }
        }
        return result;
    }

    @OnEvent
    public void onServerHealthEvent(ServerHealthEvent event) throws Exception {
        event.getServerId();

        // Only logs whether the server is up; cluster health is not updated here but at the next
        // lookup that refreshes it.
        logger.debug(String.format("Server health event, server %s", event.isUp() ? "up" : "down"));
    }
}
