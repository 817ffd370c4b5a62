/*
 * GWT async counterpart of RemoteClusterApplicationService. Each method mirrors one sync method,
 * appends an AsyncCallback typed to its return value, and returns void. Every outcome reaches the
 * caller through the callback, including RPCException from list(String) and unchecked failures
 * from the other methods.
 */
package com.garletia.mmc.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.XsrfProtectedServiceAsync;
import com.garletia.mmc.ClusterApplication;

import java.util.List;
import java.util.Set;

public interface RemoteClusterApplicationServiceAsync extends XsrfProtectedServiceAsync {

    void list(AsyncCallback<Set<ClusterApplication>> cb);
    
    void list(List<String> groupIds, AsyncCallback<Set<ClusterApplication>> cb);
    
    void list(String clusterId, AsyncCallback<Set<ClusterApplication>> cb);
    
    void start(String clusterId, List<String> applicationNames, AsyncCallback<List<String>> cb);

    void restart(String clusterId, List<String> applicationNames, AsyncCallback<List<String>> cb);

    void stop(String clusterId, List<String> applicationNames, AsyncCallback<List<String>> cb);
    
}
