/*
 * GWT async twin of RemoteDeploymentService. Each method keeps the sync parameters, appends an
 * AsyncCallback typed to the sync return value, and returns void. RPCException is not declared
 * here because GWT delivers it, like any failure, to the callback's onFailure.
 */
package com.garletia.mmc.client.rpc;

import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.XsrfProtectedServiceAsync;
import com.garletia.mmc.Application;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.galaxy.ee.common.dto.ApplicationDescriptor;
import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.RunningApplication;

public interface RemoteDeploymentServiceAsync extends XsrfProtectedServiceAsync {

    void list(int offset, int limit, String sortField, boolean ascending, AsyncCallback<PagingLoadResult<Deployment>> cb);

    void list(String serverId, AsyncCallback<List<Deployment>> cb);

    void listApplications(int offset, int limit, AsyncCallback<PagingLoadResult<ApplicationDescriptor>> cb);

    /**
     * Uses the same paging and sort parameters as the sync call, and the selected page arrives in
     * onSuccess as a PagingLoadResult.
     */
    void listRunningApplications(int offset, int limit, String sortField, boolean ascending,
            AsyncCallback<PagingLoadResult<RunningApplication>> cb);

    /**
     * The callback's type copies the sync return exactly, two nested maps ending in
     * Application.Status, so the client reads the same structure.
     */
    void listDetails(String serverId, AsyncCallback<Map<String, Map<String, Application.Status>>> cb);
    
    void create(Deployment deployment, AsyncCallback<String> cb);

    void update(Deployment deployment, Set<String> addedDeploymentTargets, Set<ApplicationDescriptor> removedDeploymentTargets, AsyncCallback<String> cb);
    
    void load(String id, AsyncCallback<Deployment> cb);
    
    /**
     * The sync delete methods return void, so these callbacks are typed Object and onSuccess
     * receives no result value, only the signal that the call finished.
     */
    void delete(List<String> artifactId, AsyncCallback<Object> cb);
    
    void deleteApplications(List<String> artifactId, AsyncCallback<Object> cb);
    
    /**
     * The nested map type matches deploy's return exactly. Per-item Exceptions therefore arrive as
     * data in onSuccess, and only a failure of the whole call goes to onFailure.
     */
    void deploy(List<String> deploymentIds, AsyncCallback<Map<String, Map<String, Map<String, Exception>>>> cb);
    
    void redeploy(List<String> deploymentIds, AsyncCallback<Map<String, Map<String, Map<String, Exception>>>> cb);
    
    void undeploy(List<String> deploymentIds, AsyncCallback<Map<String, Map<String, Map<String, Exception>>>> cb);

}
