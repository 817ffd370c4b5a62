/*
 * Client-side twin of RemoteApplicationService under GWT's async convention: each method has the
 * same name and leading parameters, takes an AsyncCallback typed to the sync return value, and
 * returns void. Results, and failures such as RPCException, reach the caller only through that
 * callback.
 */
package com.garletia.mmc.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.XsrfProtectedServiceAsync;
import com.garletia.mmc.Application;

import java.util.List;
import java.util.Set;

public interface RemoteApplicationServiceAsync extends XsrfProtectedServiceAsync {
    
    void list(String serverId, AsyncCallback<Set<Application>> cb);
    
    void list(List<String> groupIds, AsyncCallback<Set<Application>> callback);

    void start(String serverId, List<String> applicationNames, AsyncCallback<List<String>> cb);

    void restart(String serverId, List<String> applicationNames, AsyncCallback<List<String>> cb);

    void stop(String serverId, List<String> applicationNames, AsyncCallback<List<String>> cb);

}
