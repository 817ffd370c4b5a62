/*
 * Lists cluster applications in three scopes: across every cluster, across the clusters of given
 * groups, or within one cluster. It also starts, restarts or stops named applications across a
 * cluster, and each of these actions returns a list of strings.
 */
package com.garletia.mmc.cluster;

import com.garletia.mmc.ClusterApplication;

import java.util.List;
import java.util.Set;

import org.mule.galaxy.web.client.RPCException;

public interface ClusterApplicationService {

    Set<ClusterApplication> list();

    Set<ClusterApplication> list(List<String> groupIds);

    Set<ClusterApplication> list(String clusterId) throws RPCException;

    List<String> start(String clusterId, List<String> applications);

    List<String> restart(String clusterId, List<String> applications);

    List<String> stop(String clusterId, List<String> applications);
}
