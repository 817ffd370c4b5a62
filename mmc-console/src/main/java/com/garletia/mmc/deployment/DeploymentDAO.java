/*
 * Declares persistence operations for deployments: creating, renaming, versioning and deleting
 * them, reading and changing their status, and reading or setting the applications, servers,
 * server groups and clusters each one references. Many lookups come in pairs that take either a
 * deployment id or an already loaded deployment Item. PolicyException is declared only by create,
 * update, delete, the setters and updateStatus. The get, list and fetch methods declare only
 * registry and lookup failures.
 */
package com.garletia.mmc.deployment;

import java.util.List;
import java.util.Map;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.Item;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.PropertyException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.TreeItem;
import org.mule.galaxy.ee.common.dto.ApplicationDescriptor;
import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.DeploymentStatus;
import org.mule.galaxy.ee.common.dto.DeploymentVersion;
import org.mule.galaxy.policy.PolicyException;

public interface DeploymentDAO
{
    /**
     * Returns the registry Item created for the given name, not a DTO; DuplicateItemException is
     * part of the contract.
     */
    Item create(String name) throws RegistryException, NotFoundException, DuplicateItemException, PolicyException;

    Item update(String id) throws PropertyException, RegistryException, NotFoundException, DuplicateItemException, PolicyException;

    /**
     * Looked up by a name parameter, as is delete, while most other methods take an id.
     */
    Deployment get(String name) throws NotFoundException, RegistryException;

    /**
     * The current and previous versions come back as DeploymentVersion DTOs;
     * getCurrentVersionAsItem gives the registry Item for the current one.
     */
    DeploymentVersion getCurrentVersion(String id) throws NotFoundException, RegistryException;

    Item getCurrentVersionAsItem(String id) throws NotFoundException, RegistryException;

    DeploymentVersion getPreviousVersion(String id) throws NotFoundException, RegistryException;

    List<Deployment> list() throws NotFoundException, RegistryException;

    void delete(String name) throws RegistryException, NotFoundException, PolicyException;

    void setName(String id, String name) throws RegistryException, NotFoundException, PolicyException;

    DeploymentStatus getStatus(String id) throws RegistryException, NotFoundException;

    void setStatus(String id, DeploymentStatus status) throws RegistryException, NotFoundException, PolicyException;

    DeploymentStatus updateStatus(String id) throws NotFoundException, RegistryException, PolicyException;

    /**
     * Available both for a loaded deployment Item and for a deployment id; only the id form can
     * raise NotFoundException.
     */
    List<Item> getReferencedApplications(Item deploymentItem) throws RegistryException;

    List<Item> getReferencedApplications(String id) throws RegistryException, NotFoundException;

    /**
     * Returns the descriptors of the applications referenced by the given deployment.
     */
    List<ApplicationDescriptor> getReferencedApplicationDescriptors(Item deploymentItem) throws RegistryException;

    /**
     * Takes registry Items rather than ids, as do the server and cluster setters.
     */
    void setReferencedApplications(Item deploymentItem, List<Item> applications) throws RegistryException, PolicyException;

    List<Item> getReferencedServers(Item deploymentItem) throws RegistryException;

    void setReferencedServers(Item deploymentItem, List<Item> servers) throws RegistryException, PolicyException;

    /**
     * Server groups use TreeItem rather than Item, both here and in getReferencedServerGroups.
     */
    void setReferencedServerGroups(Item deploymentItem, List<TreeItem> serverGroups) throws RegistryException, PolicyException;

    /**
     * Returns plain id strings rather than Items. The server-and-node variant comes in both Item
     * and id overloads.
     */
    List<String> getAllReferencedServerIds(Item deploymentItem) throws RegistryException, NotFoundException;

    List<String> getAllReferencedServerAndNodeIds(Item deploymentItem) throws RegistryException, NotFoundException;

    List<String> getAllReferencedServerAndNodeIds(String deploymentId) throws RegistryException, NotFoundException;

    /**
     * The result maps a String key to a list of application Items.
     */
    Map<String, List<Item>> getReferencedApplicationsPerServer(String id) throws RegistryException, NotFoundException;

    /**
     * The three reverse lookups take the id of a server, a server group or an application and
     * return the deployment Items that refer to it.
     */
    List<Item> getDeploymentsReferencingServerById(String serverId) throws RegistryException, NotFoundException;

    List<Item> getDeploymentsReferencingServerGroupById(String serverGroupId) throws RegistryException, NotFoundException;

    List<Item> getDeploymentsReferencingApplicationById(String applicationId) throws RegistryException, NotFoundException;

    /**
     * Get all the applications from the deployment that are no longer available as they were removed.
     */
    Map<String, Item> fetchMissingApplications(String id, Item deploymentItem) throws RegistryException, NotFoundException;

    /**
     * Get all the applications from the deployments that are no longer available as they were removed.
     */
    Map<String, Map<String, Item>> fetchMissingApplications(String id, List<Item> deploymentItem)
        throws RegistryException, NotFoundException;

    Item getDeploymentAsItem(String id) throws NotFoundException, RegistryException;

    void setReferencedClusters(Item deploymentItem, List<Item> clusters) throws RegistryException, PolicyException;

    List<TreeItem> getReferencedServerGroups(Item deployment) throws RegistryException;

    List<Item> getReferencedClusters(Item deployment) throws RegistryException;
}
