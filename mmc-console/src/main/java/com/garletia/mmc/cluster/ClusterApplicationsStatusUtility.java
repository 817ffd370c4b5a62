/*
 * Works out a cluster-wide status for each application deployed to a cluster. The constructor
 * loads the cluster and builds one ClusterApplication, with an empty node list, for each
 * application in the latest version of each of the cluster's deployments. Callers then report each
 * node's applications through updateStatus, which records the node only for deployed applications
 * that are STARTED. Finally they call getApplications, which compares each node count with the
 * cluster size. Node lists only grow, so the instance holds one listing pass.
 */
package com.garletia.mmc.cluster;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.garletia.mmc.Application;
import com.garletia.mmc.ClusterApplication;
import com.garletia.mmc.ClusterManager;
import com.garletia.mmc.DeploymentManager;
import com.garletia.mmc.ServerDownException;
import com.garletia.mmc.deployment.ApplicationDAOImpl;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.ee.common.dto.ApplicationDescriptor;
import org.mule.galaxy.ee.common.dto.Cluster;
import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.security.AccessException;

public class ClusterApplicationsStatusUtility implements Serializable, BeanModelTag {
    public enum Status {
        INITIALISED, STARTED, STOPPED, DISPOSED
    }

    private static final long serialVersionUID = 1L;

    private Cluster cluster;
    /**
     * Running node names per deployed application. The keys are the same objects stored in
     * applications, so updateStatus can reach a list through the name map.
     */
    private HashMap<ClusterApplication, List<String>> servers;
    private Map<String, ClusterApplication> applications;

    public ClusterApplicationsStatusUtility(String clusterId, ClusterManager clusterManager,
            DeploymentManager deploymentManager) throws AccessException, NotFoundException, RegistryException,
            ServerDownException, IOException {
        cluster = clusterManager.getClusterById(clusterId);
        servers = new HashMap<ClusterApplication, List<String>>();
        applications = new HashMap<String, ClusterApplication>();

        for (Deployment deployment : deploymentManager.listByCluster(cluster.getId())) {
            for (ApplicationDescriptor applicationDesc : deployment.getLatest().getApplications()) {
                final Application application = toDTO(applicationDesc);
                ClusterApplication capp = new ClusterApplication(application);
                capp.setClusterName(cluster.getName());
                capp.setClusterId(cluster.getId());

                servers.put(capp, new ArrayList<String>());
                // Keyed by name only. If two descriptors give the same name, the later one
                // replaces the earlier here, and node reports for that name go only to the later
                // entry.
                applications.put(capp.getName(), capp);
            }
        }
    }

    public void updateStatus(final Application application, final String nodeName) {
        // Reports for applications not deployed to this cluster, or in any state other than
        // STARTED, are dropped. Reporting the same node twice counts it twice.
        if (isDeployed(application) && Application.Status.STARTED.equals(application.getStatus())) {
            servers.get(applications.get(application.getName())).add(nodeName);
        }
    }

    public Set<ClusterApplication> getApplications() {
        Set<ClusterApplication> res = new HashSet<ClusterApplication>();
        for (ClusterApplication application : servers.keySet()) {
            // Example on a 3-node cluster: 3 reports give STARTED, 1 or 2 give INITIALISED, and 0
            // gives STOPPED. A count above 3, possible with repeated reports, also gives
            // INITIALISED.
            if (servers.get(application).size() == clusterSize()) {
                application.setStatus(Application.Status.STARTED);
                updateServers(application, servers.get(application));
            } else if (servers.get(application).size() > 0) {
                application.setStatus(Application.Status.INITIALISED);
                updateServers(application, servers.get(application));
            } else {
                application.setStatus(Application.Status.STOPPED);
            }
            res.add(application);
        }
        return res;
    }

    public List<String> getServersIds() {
        return cluster.getNodeServerIds();
    }

    private boolean isDeployed(final Application application) {
        return applications.containsKey(application.getName());
    }

    private int clusterSize() {
        return cluster.getNodeServerIds().size();
    }

    /**
     * Leaves nodesRunning unchanged for a null or empty list. The parameter hides the field of the
     * same name.
     */
    private void updateServers(ClusterApplication application, List<String> servers) {
        if (servers == null || servers.isEmpty()) {
            return;
        }
        application.setNodesRunning(toString(servers));
    }

    private String toString(List<String> servers) {
        // Joins names with commas and no spaces inside brackets, so n1 and n2 become [n1,n2], and
        // an empty list gives [].
        String result = "[";
        for (int index = 0; index < servers.size(); index++) {
            if (index == servers.size() - 1) {
                result += servers.get(index);
            } else {
                result += servers.get(index) + ",";
            }

        }
        result += "]";
        return result;
    }

    protected final com.garletia.mmc.Application toDTO(final ApplicationDescriptor applicationInfo) {
        final com.garletia.mmc.Application application = new com.garletia.mmc.Application();
        // Only the name is set, derived from the descriptor. The status is set later by
        // getApplications.
        application.setName(ApplicationDAOImpl.fromLongApplicationName(applicationInfo));
        return application;
    }
}
