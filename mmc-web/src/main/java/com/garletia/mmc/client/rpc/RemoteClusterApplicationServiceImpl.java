/*
 * Implements RemoteClusterApplicationService by sending each call straight to a
 * ClusterApplicationService and returning its result untouched. The constructor supplies that
 * delegate and the setter can swap it later. Nothing is cached, checked or transformed here, so
 * behaviour on empty lists, unknown ids or failures comes entirely from the delegate.
 */
package com.garletia.mmc.client.rpc;

import com.garletia.mmc.ClusterApplication;
import com.garletia.mmc.cluster.ClusterApplicationService;

import java.util.List;
import java.util.Set;

import org.mule.galaxy.web.client.RPCException;

public class RemoteClusterApplicationServiceImpl implements RemoteClusterApplicationService{
    /**
     * Every interface method reads this field. If it is null, each call throws
     * NullPointerException.
     */
    private ClusterApplicationService clusterApplicationService;
    
    public RemoteClusterApplicationServiceImpl(ClusterApplicationService clusterApplicationService) {
        this.clusterApplicationService = clusterApplicationService;
    }

    @Override
    public Set<ClusterApplication> list() {
        return clusterApplicationService.list();
    }
    
    @Override
    public Set<ClusterApplication> list(List<String> groupIds) {
        return clusterApplicationService.list(groupIds);
    }
    
    /**
     * This is the only method here that declares RPCException. The other five declare no checked
     * exception, so by Java's rules the delegate methods they call cannot throw a checked
     * RPCException either.
     */
    @Override
    public Set<ClusterApplication> list(String clusterId) throws RPCException {
        return clusterApplicationService.list(clusterId);
    }

    @Override
    public List<String> start(String clusterId, List<String> applicationNames) {
        return clusterApplicationService.start(clusterId, applicationNames);
    }

    @Override
    public List<String> restart(String clusterId, List<String> applicationNames) {
        return clusterApplicationService.restart(clusterId, applicationNames);
    }

    @Override
    public List<String> stop(String clusterId, List<String> applicationNames) {
        return clusterApplicationService.stop(clusterId, applicationNames);
    }

    public ClusterApplicationService getClusterApplicationService() {
        return clusterApplicationService;
    }

    /**
     * The new delegate serves all calls made after this one. The earlier instance is no longer
     * referenced by this object.
     */
    public void setClusterApplicationService(ClusterApplicationService clusterApplicationService) {
        this.clusterApplicationService = clusterApplicationService;
    }

}
