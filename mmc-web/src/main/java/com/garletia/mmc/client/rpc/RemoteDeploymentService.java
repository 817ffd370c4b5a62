/*
 * Declares the synchronous deployment calls: paged and per-server listing, listings of application
 * descriptors and running applications, per-server status details, create, update, load, delete,
 * and batch deploy, redeploy and undeploy by deployment id. Paged queries return GXT's
 * PagingLoadResult selected by offset and limit. Every method declares RPCException, and the
 * interface inherits GWT XSRF protection.
 */
package com.garletia.mmc.client.rpc;

import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.XsrfProtectedService;
import com.garletia.mmc.Application;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.galaxy.ee.common.dto.ApplicationDescriptor;
import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.RunningApplication;
import org.mule.galaxy.web.client.RPCException;

public interface RemoteDeploymentService extends XsrfProtectedService {
    /**
     * The offset and limit arguments select a page, and sortField with ascending sets its order.
     * By contrast, listApplications takes paging arguments but no sort arguments.
     */
    PagingLoadResult<Deployment> list(int offset, int limit, String sortField, boolean ascending) throws RPCException;
    
    List<Deployment> list(String serverId) throws RPCException;
    
    PagingLoadResult<ApplicationDescriptor> listApplications(int offset, int limit) throws RPCException;
    
    PagingLoadResult<RunningApplication> listRunningApplications(int offset, int limit, String sortField, boolean ascending) throws RPCException;

    /**
     * Returns two String-keyed map levels that end in an Application.Status for each inner key.
     */
    Map<String, Map<String, Application.Status>> listDetails(String serverId) throws RPCException;

    String create(Deployment newDeployment) throws RPCException;

    /**
     * Added targets are passed as plain String ids, while removed targets are passed as
     * ApplicationDescriptor objects. Both are sets, so duplicates collapse.
     */
    String update(Deployment deployment, Set<String> addedDeploymentTargets, Set<ApplicationDescriptor> removedDeploymentTargets) throws RPCException;
    
    Deployment load(String id) throws RPCException;
    
    void delete(List<String> artifactId) throws RPCException;
    
    void deleteApplications(List<String> artifactId) throws RPCException;
    
    /**
     * Exceptions come back inside a three-level String-keyed map instead of being thrown, so one
     * call can report several failures alongside successes. Redeploy and undeploy use the same
     * shape.
     */
    Map<String, Map<String, Map<String, Exception>>> deploy(List<String> deploymentIds) throws RPCException;
    
    Map<String, Map<String, Map<String, Exception>>> redeploy(List<String> deploymentIds) throws RPCException;
    
    Map<String, Map<String, Map<String, Exception>>> undeploy(List<String> deploymentIds) throws RPCException;
    
}
