/*
 * Declares the operations for managing clusters of servers: creating one from server ids, adding
 * and removing nodes, deleting one or many clusters, and restarting or stopping a whole cluster.
 * It also looks clusters up by id, name, node id or group. Other operations list clustered nodes
 * and nodes still available, keep group membership and group counts, and report whether a cluster
 * can be created. Many methods declare registry exceptions together with IOException or
 * ServerDownException, so callers must handle both registry errors and remote-server errors.
 */
package com.garletia.mmc;

import com.garletia.mmc.agent.v3.exception.ClusterNodeException;
import com.garletia.mmc.cluster.ClusterActionResult;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.ItemModifiedException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.ee.common.dto.Cluster;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.query.QueryException;
import org.mule.galaxy.security.AccessException;

public interface ClusterManager {

    /**
     * Returns the new cluster built from serverIds; the multicast setting is only passed in here
     * at creation.
     */
    Cluster createCluster(String name, String description, List<String> serverIds, boolean isMulticastEnabled)
            throws RegistryException, org.mule.galaxy.NotFoundException, PolicyException, DuplicateItemException,
            ClusterNodeException, AccessException, MalformedURLException, IOException, ServerDownException;

    /**
     * Returns the updated cluster. Unlike createCluster, it also declares DeploymentException and
     * ItemModifiedException.
     */
    Cluster addNodesToExistingCluster(String clusterId, List<String> nodeIds) throws RegistryException,
            org.mule.galaxy.NotFoundException, PolicyException, ClusterNodeException, IOException, ServerDownException,
            DeploymentException, AccessException, DuplicateItemException, ItemModifiedException;

    Cluster removeNodesFromExistingCluster(String clusterId, List<String> nodeIds) throws org.mule.galaxy.NotFoundException,
            RegistryException, ServerDownException, IOException, ClusterNodeException, PolicyException,
            DeploymentException, DuplicateItemException, ItemModifiedException;

    List<Cluster> listAll() throws AccessException, org.mule.galaxy.NotFoundException, RegistryException, ServerDownException, IOException;

    /**
     * Keyed by Server, so each clustered node maps to exactly one cluster.
     */
    Map<Server, Cluster> getClusteredNodes() throws AccessException, org.mule.galaxy.NotFoundException,
            RegistryException, ServerDownException, IOException;

    List<Server> getAvailableNodes() throws QueryException, AccessException, RegistryException,
            org.mule.galaxy.NotFoundException;

    List<Cluster> getClustersForGroup(String groupId) throws AccessException, org.mule.galaxy.NotFoundException,
            RegistryException, ServerDownException, IOException;

    List<Cluster> getClustersWithNodeIds(List<String> nodeIds) throws AccessException, org.mule.galaxy.NotFoundException,
            RegistryException, ServerDownException, IOException;

    /**
     * Single-node form of getClustersWithNodeIds, returning one cluster instead of a list.
     */
    Cluster getClusterHavingNodeId(String nodeId) throws AccessException, org.mule.galaxy.NotFoundException, RegistryException,
            ServerDownException, IOException;

    Cluster getClusterById(String clusterId) throws org.mule.galaxy.NotFoundException, AccessException,
            RegistryException, ServerDownException, IOException;

    void deleteCluster(String clusterId) throws AccessException, org.mule.galaxy.NotFoundException, RegistryException,
            ClusterNodeException, MalformedURLException, PolicyException, DuplicateItemException, ItemModifiedException, IOException;

    Cluster getClusterByName(String name) throws org.mule.galaxy.NotFoundException, AccessException, RegistryException,
            ServerDownException, IOException;

    void save(Cluster cluster) throws org.mule.galaxy.NotFoundException, DuplicateItemException;

    List<Server> getNodes(String clusterId) throws AccessException, org.mule.galaxy.NotFoundException, RegistryException;

    /**
     * Returns ServerTypeDestination entries, not Cluster objects, for a group and a requested
     * count.
     */
    List<ServerTypeDestination> suggestClusters(String groupId, int numberOfClusters) throws AccessException, org.mule.galaxy.NotFoundException, RegistryException, ServerDownException, IOException;

    /**
     * Restart and stop report through the returned ClusterActionResult and declare no
     * ClusterNodeException, unlike deleteCluster.
     */
    ClusterActionResult restartCluster(String clusterId) throws AccessException, org.mule.galaxy.NotFoundException, RegistryException;

    ClusterActionResult stopCluster(String clusterId) throws AccessException, org.mule.galaxy.NotFoundException, RegistryException;
    
    /**
     * Unlike deleteCluster, which returns nothing, the batch form returns a String-to-String map.
     */
    Map<String, String> deleteClusters(List<String> clusterIds) throws AccessException, org.mule.galaxy.NotFoundException, RegistryException, ClusterNodeException, DuplicateItemException, ItemModifiedException, PolicyException, IOException;

    long getCount();

    List<Cluster> getClustersForGroups(List<String> groupIds) throws AccessException, org.mule.galaxy.NotFoundException,
            RegistryException, ServerDownException, IOException;

    /**
     * Group membership changes declare only the JCR-level IOException and RepositoryException,
     * none of the registry exceptions.
     */
    void addClustersToGroup(Collection<String> clusterIds, String groupId) throws IOException, RepositoryException;

    void removeClustersFromGroup(Collection<String> clusterIds, String groupId) throws IOException, RepositoryException;

    /**
     * Returns nothing, so any computed counts must be set on the given ServerGroup objects.
     */
    void calculateGroupCounts(List<ServerGroup> serverGroups) throws AccessException, org.mule.galaxy.NotFoundException,
            RegistryException;

    boolean canCreateCluster() throws QueryException, AccessException, RegistryException, org.mule.galaxy.NotFoundException;

    boolean supportMulticastDisabled(String serverId);

}
