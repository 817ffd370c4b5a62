package com.garletia.mmc.cluster;

import com.garletia.mmc.Server;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.jcr.RepositoryException;

import org.mule.galaxy.Dao;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.ee.common.dto.Cluster;
import org.mule.galaxy.query.QueryException;
import org.mule.galaxy.security.AccessException;

/**
 * Cluster Data Access Object interface. Implementations of ClusterDAO must expose the Cluster
 * objects within an Galaxy Registry-backed JCR repository
 * 
 */
public interface ClusterDAO extends Dao<Cluster> {

    /**
     * As an interface field this is implicitly public, static and final.
     */
    final String PATH = "clusters";

    /**
     * Persist a new Cluster object in the backend
     * 
     * @param cluster
     *            to save
     * @throws DuplicateItemException
     * @throws NotFoundException
     */
    void save(Cluster cluster) throws DuplicateItemException, NotFoundException;

    /**
     * Lists all clusters in which any node is present within provided list of server ids
     * 
     * @param serverIds
     *            list of server ids that must belong to clusters
     * @return a list of clusters for which nodes are contained in given serverIds
     * @throws AccessException
     * @throws NotFoundException
     * @throws RegistryException
     */
    List<Cluster> getClustersWithNodeIds(List<String> serverIds) throws AccessException, NotFoundException, RegistryException;

    /**
     * Lists all clusters for a given groupId
     * 
     * @param groupId
     *            for which clusters are fetched
     * @return a list of clusters for given group id
     * @throws AccessException
     * @throws NotFoundException
     * @throws RegistryException
     */
    List<Cluster> getClustersForGroup(String groupId) throws AccessException, NotFoundException, RegistryException;

       /**
     * Lists all clusters for a given list of groupIds
     * 
     * @param groupIds
     *            for which clusters are fetched
     * @return a list of clusters for given group id list
     * @throws AccessException
     * @throws NotFoundException
     * @throws RegistryException
     */
    List<Cluster> getClustersForGroups(List<String> groupIds) throws AccessException, NotFoundException, RegistryException;
    
    /**
     * Lists all nodes registered in the nodes root
     * 
     * @return the server nodes belonging to the root node
     * @throws QueryException
     * @throws AccessException
     * @throws RegistryException
     * @throws NotFoundException
     */
    List<Server> getAvailableNodes() throws QueryException, AccessException, RegistryException, NotFoundException;

    /**
     * Get a Cluster object by its id
     * 
     * @param clusterId
     *            to fetch
     * @return fetched cluster
     * @throws NotFoundException
     * @throws AccessException
     * @throws RegistryException
     */
    Cluster getClusterById(final String clusterId) throws NotFoundException, AccessException, RegistryException;

    /**
     * Deletes a cluster with given id
     * 
     * @param clusterId
     *            of the cluster to delete
     * @throws NotFoundException
     * @throws AccessException
     * @throws RegistryException
     */
    void deleteCluster(final String clusterId) throws AccessException, NotFoundException, RegistryException;

    /**
     * Gets the clusters matching a given name
     * 
     * @param name
     *            of the cluster to find
     * @return the clusters with the provided name
     * @throws NotFoundException
     * @throws AccessException
     * @throws RegistryException
     */
    List<Cluster> getClustersByName(final String name) throws NotFoundException, AccessException, RegistryException;

    /**
     * @param query
     * @param limit
     * @return the list of clusters matching the provided query
     * @throws AccessException
     * @throws NotFoundException
     * @throws RegistryException
     */
    List<Cluster> find(String query, int limit) throws AccessException, NotFoundException, RegistryException;

    /**
     * Adds every cluster whose id is given to the group. Unlike the lookup methods, this reports
     * I/O and JCR repository failures.
     */
    void addClustersToGroup(Collection<String> clusterIds, String groupId) throws IOException, RepositoryException;

    /**
     * Removes every cluster whose id is given from the group. Failures are reported in the same
     * way as when adding.
     */
    void removeClustersFromGroup(Collection<String> clusterIds, String groupId) throws IOException, RepositoryException;

    /**
     * Returns how many clusters belong to the group with the given id. It reports the same access,
     * lookup and registry failures as getClustersForGroup.
     */
    int getClusterCountForGroup(String id) throws AccessException, NotFoundException, RegistryException;

}
