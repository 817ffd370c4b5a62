/*
 * Declares synchronous calls for applications on clusters: listing all of them, listing by group
 * ids or by one cluster id, and starting, restarting or stopping named applications. Only
 * list(String) declares RPCException. The other methods can fail only with unchecked exceptions.
 */
package com.garletia.mmc.client.rpc;

import com.google.gwt.user.client.rpc.XsrfProtectedService;
import com.garletia.mmc.ClusterApplication;

import java.util.List;
import java.util.Set;

import org.mule.galaxy.web.client.RPCException;

public interface RemoteClusterApplicationService extends XsrfProtectedService {
    Set<ClusterApplication> list();
    
    Set<ClusterApplication> list(List<String> groupIds);
    
    Set<ClusterApplication> list(String clusterId) throws RPCException;
    
    List<String> start(String clusterId, List<String> applicationNames) ;

    List<String> restart(String clusterId, List<String> applicationNames);

    List<String> stop(String clusterId, List<String> applicationNames);
}
