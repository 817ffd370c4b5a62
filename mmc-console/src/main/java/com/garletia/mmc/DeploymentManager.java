/*
 * Declares deployment management: listing deployments overall, by group or by cluster, and paging
 * through stored and running applications. It also loads, creates, updates and deletes deployments
 * and applications, deploys, redeploys or undeploys lists of deployments, and moves servers
 * between deployments or out of groups. The batch deploy, redeploy and undeploy calls return
 * exceptions nested three maps deep under String keys instead of nothing.
 */
package com.garletia.mmc;

import com.extjs.gxt.ui.client.data.PagingLoadResult;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.ItemModifiedException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.ee.common.dto.ApplicationDescriptor;
import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.RunningApplication;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.security.AccessException;

public interface DeploymentManager {
    List<Deployment> list() throws NotFoundException, RegistryException;

    List<Deployment> list(String groupId) throws NotFoundException, RegistryException;
    
    List<Deployment> listByCluster(String clusterId) throws NotFoundException, RegistryException;

    /**
     * offset and limit select one page; the PagingLoadResult carries that page for the GXT paging
     * loader.
     */
    PagingLoadResult<ApplicationDescriptor> listApplications(int offset, int limit) throws NotFoundException,
    RegistryException;

    PagingLoadResult<RunningApplication> listRunningApplications(int offset, int limit, String groupId, boolean unused) throws NotFoundException,
    RegistryException;

    /**
     * Two levels of String keys lead to an Application.Status for the given deployment.
     */
    Map<String, Map<String, Application.Status>> listDetails(String deploymentId) throws NotFoundException,
    RegistryException;

    Deployment load(String deploymentId) throws NotFoundException, RegistryException;

    String create(Deployment deployment) throws NotFoundException, RegistryException, DuplicateItemException,
    ItemModifiedException, PolicyException, IOException;

    /**
     * Besides the deployment itself, takes the server ids of a clustered deployment and the
     * application descriptors to include.
     */
    String update(Deployment deployment, Set<String> serverIdsInClusteredDeployment,
            Set<ApplicationDescriptor> newDeploymentApplocations) throws NotFoundException, RegistryException,
            DuplicateItemException, ItemModifiedException, PolicyException, IOException;

    /**
     * Takes deployment ids as a list, so several are removed in one call; it also declares
     * AccessException and DeploymentException, unlike deleteApplications.
     */
    void delete(List<String> deployments) throws NotFoundException, RegistryException, PolicyException,
            IOException, AccessException, DeploymentException;

    void deleteApplications(List<String> applications) throws NotFoundException, RegistryException,
            PolicyException, IOException;

    /**
     * Each level of the returned map is keyed by a String and ends in the Exception for that
     * entry.
     */
    Map<String, Map<String, Map<String, Exception>>> deploy(List<String> deployments) throws NotFoundException,
            RegistryException, PolicyException, IOException, DeploymentException;

    Map<String, Map<String, Map<String, Exception>>> redeploy(List<String> deployments) throws NotFoundException,
    RegistryException, PolicyException, IOException, AccessException, DeploymentException;

    Map<String, Map<String, Map<String, Exception>>> undeploy(List<String> deployments) throws NotFoundException,
    RegistryException, PolicyException, IOException, AccessException, DeploymentException;

    void detachServerFromGroup(final String serverId, final String groupId) throws RegistryException,
    org.mule.galaxy.NotFoundException, PolicyException;

    /**
     * Takes the existing deployment data and the new set of clustered server ids, and returns a
     * String.
     */
    String changeDeploymentServers(Deployment oldDeplomentData, Set<String> serverIdsInClusteredDeployment) throws NotFoundException,
    RegistryException, DuplicateItemException, ItemModifiedException, PolicyException, IOException;

}
