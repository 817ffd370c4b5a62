/*
 * Reports on and controls applications running on cluster nodes. The list overloads funnel into
 * list(clusterId), which asks ClusterApplicationsStatusUtility for the applications deployed to
 * the cluster. It then queries each node that is up through applicationService, after setting that
 * node's id on RemoteContext, and lets the utility fold the per-node states into one cluster-wide
 * status per application. The broader overloads merge the per-cluster results and only log
 * clusters that fail. start, restart and stop look up the cluster's nodes and apply the action to
 * every application on every node, collecting the names of those that failed instead of throwing.
 */
package com.garletia.mmc.cluster;

import com.garletia.common.remoting.RemoteContext;
import com.garletia.common.util.Exceptions;
import com.garletia.mmc.Application;
import com.garletia.mmc.ApplicationManager;
import com.garletia.mmc.ClusterApplication;
import com.garletia.mmc.ClusterManager;
import com.garletia.mmc.DeploymentManager;
import com.garletia.mmc.ServerDownException;
import com.garletia.mmc.ServerManager;
import com.garletia.mmc.agent.v3.dto.ApplicationInfo;
import com.garletia.mmc.agent.v3.service.ApplicationService;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.ee.common.dto.Cluster;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.web.client.RPCException;

public class ClusterApplicationServiceImpl implements ClusterApplicationService {

    private final Log log = LogFactory.getLog(getClass());

    /**
     * Collaborators are given by the constructor and can be swapped later through the setters.
     * None is null-checked, so a missing one fails only when a method first uses it.
     */
    private ApplicationManager applicationManager;
    private ClusterManager clusterManager;
    private DeploymentManager deploymentManager;
    private ServerManager serverManager;
    private ApplicationService applicationService;

    public ClusterApplicationServiceImpl(ApplicationManager applicationManager, ClusterManager clusterManager,
            DeploymentManager deploymentManager, ServerManager serverManager, ApplicationService applicationService) {
        this.applicationManager = applicationManager;
        this.clusterManager = clusterManager;
        this.deploymentManager = deploymentManager;
        this.serverManager = serverManager;
        this.applicationService = applicationService;
    }

    @Override
    public Set<ClusterApplication> list() {
        // Errors are handled at two levels. A failing cluster is logged and skipped so the others
        // still contribute, while a failure to list clusters at all leaves the result empty. Since
        // both catches take Exception, this method returns whatever was collected rather than
        // throwing.
        Set<ClusterApplication> res = new HashSet<ClusterApplication>();
        try {
            for (Cluster c : clusterManager.listAll()) {
                try {
                    res.addAll(list(c.getId()));
                } catch (Exception e) {
                    log.error("Error listing applications of cluster " + c.getId(), e);
                }
            }
        } catch (Exception e) {
            log.error("Error listing clusters", e);
        }
        return res;
    }

    @Override
    public Set<ClusterApplication> list(List<String> groupIds) {
        // A null or empty group list means no filter, so every cluster is listed rather than none.
        if (groupIds == null || groupIds.isEmpty()) {
            return list();
        }

        Set<ClusterApplication> res = new HashSet<ClusterApplication>();
        try {
            // This uses the same per-cluster error handling as list(): one bad cluster is logged
            // and skipped.
            for (Cluster c : clusterManager.getClustersForGroups(groupIds)) {
                try {
                    res.addAll(list(c.getId()));
                } catch (Exception e) {
                    log.error("Error listing applications of cluster " + c.getId(), e);
                }
            }
        } catch (Exception e) {
            log.error("Error listing clusters for groups", e);
        }
        return res;
    }

    @Override
    public Set<ClusterApplication> list(String clusterId) throws RPCException {
        try {
            // Loads the cluster and its deployed applications up front. Every application starts
            // with no running nodes, so one that no node reports ends up STOPPED.
            ClusterApplicationsStatusUtility clusterUtility = new ClusterApplicationsStatusUtility(clusterId,
                    clusterManager, deploymentManager);

            for (String server : clusterUtility.getServersIds()) {

                // applicationService.list() takes no server argument, so the node id is set on
                // RemoteContext before the node is checked or queried. This happens even for nodes
                // that turn out to be down.
                RemoteContext.setServerId(server);

                // Nodes that are down are skipped, so their applications count as not running. On
                // a 3-node cluster with one node down, an application can then be at most
                // INITIALISED.
                if (serverManager.isServerUp(server)) {
                    // The name is looked up once per node. A failed lookup yields an empty name,
                    // which is still recorded as a running node.
                    String serverName = getServerName(server);
                    final Set<ApplicationInfo> infos = applicationService.list();
                    for (final ApplicationInfo applicationInfo : infos) {
                        final Application application = toDTO(applicationInfo);
                        application.setServerId(server);
                        application.setServerName(serverName);
                        // The utility records the node's name, not its id, so nodesRunning shows
                        // names. Applications not deployed to this cluster, or not STARTED, are
                        // ignored there.
                        clusterUtility.updateStatus(application, serverName);
                    }
                }
            }
            // Turns the collected per-node counts into STARTED, INITIALISED or STOPPED for each
            // application.
            return clusterUtility.getApplications();

        } catch (ServerDownException e) {
            // ServerDownException is wrapped with its message kept. Any other failure, including
            // an unknown status rejected by toDTO, goes through translateException.
            throw new RPCException(e.getMessage(), e);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    /**
     * Overridable hook that maps a failure in list(clusterId) to the RPCException it throws; it
     * delegates to Exceptions.translate.
     */
    protected RPCException translateException(final Exception exception) {
        return Exceptions.translate(exception);
    }

    @Override
    public List<String> start(String clusterId, List<String> applicationNames) {
        // Returns the names of applications whose start failed, one entry per failing node. Nodes
        // are visited in order, and for each node the applications in the given order; one failure
        // does not stop the rest.
        List<String> failed = new LinkedList<String>();
        try {
            // If the cluster cannot be loaded, the checked exceptions below are only logged and
            // the still-empty list is returned. That is the same result as when every start
            // succeeded.
            Cluster cluster = clusterManager.getClusterById(clusterId);
            List<String> servers = cluster.getNodeServerIds();
            for (String server : servers) {
                for (String app : applicationNames) {
                    try {
                        applicationManager.start(server, app);
                    } catch (Exception e) {
                        log.error("Error starting application " + app + " on server " + server, e);
                        // With nodes n1 and n2 and applications [a, b], if a fails on both nodes
                        // the result is [a, a].
                        failed.add(app);
                    }

                }
            }
        } catch (AccessException e) {
            log.error("Access error when starting cluster application");
        } catch (NotFoundException e) {
            log.error("Defined cluster id didn't found");
        } catch (RegistryException e) {
            log.error("Error finding cluster in registry");
        } catch (ServerDownException e) {
            log.error("Cluster's node was down while checking status");
        } catch (IOException e) {
            log.error("IOException error");
        }
        return failed;
    }

    @Override
    public List<String> restart(String clusterId, List<String> applicationNames) {
        // Same pattern as start: failures are collected per node and application, and cluster
        // lookup errors are only logged, returning an empty list.
        List<String> failed = new LinkedList<String>();
        try {
            Cluster cluster = clusterManager.getClusterById(clusterId);
            List<String> servers = cluster.getNodeServerIds();
            for (String server : servers) {
                for (String app : applicationNames) {
                    try {
                        applicationManager.restart(server, app);
                    } catch (Exception e) {
                        log.error("Error restarting application " + app + " on server " + server, e);
                        failed.add(app);
                    }

                }
            }
        } catch (AccessException e) {
            log.error("Access error when restarting cluster application");
        } catch (NotFoundException e) {
            log.error("Defined cluster id didn't found");
        } catch (RegistryException e) {
            log.error("Error finding cluster in registry");
        } catch (ServerDownException e) {
            log.error("Cluster's node was down while checking status");
        } catch (IOException e) {
            log.error("IOException error");
        }
        return failed;
    }

    @Override
    public List<String> stop(String clusterId, List<String> applicationNames) {
        // Same pattern as start and restart. An application that fails to stop on several nodes is
        // listed once per node.
        List<String> failed = new LinkedList<String>();
        try {
            Cluster cluster = clusterManager.getClusterById(clusterId);
            List<String> servers = cluster.getNodeServerIds();
            for (String server : servers) {
                for (String app : applicationNames) {
                    try {
                        applicationManager.stop(server, app);
                    } catch (Exception e) {
                        log.error("Error stopping application " + app + " on server " + server, e);
                        failed.add(app);
                    }

                }
            }
        } catch (AccessException e) {
            log.error("Access error when stopping cluster application");
        } catch (NotFoundException e) {
            log.error("Defined cluster id didn't found");
        } catch (RegistryException e) {
            log.error("Error finding cluster in registry");
        } catch (ServerDownException e) {
            log.error("Cluster's node was down while checking status");
        } catch (IOException e) {
            log.error("IOException error");
        }
        return failed;
    }

    /**
     * Returns the server's name, or an empty string when the lookup throws for any reason, so a
     * name failure never aborts a listing.
     */
    protected final String getServerName(final String serverId) {
        try {
            return serverManager.getServer(serverId, false).getName();
        } catch (Exception e) {
            return ("");
        }
    }

    /**
     * Copies the agent's application info into the console's Application. Server id and name are
     * filled in by the caller.
     */
    protected final Application toDTO(final ApplicationInfo applicationInfo) {
        final Application application = new Application();
        application.setName(applicationInfo.getName());
        application.setStatus(toDTO(applicationInfo.getStatus()));
        application.setEncoding(applicationInfo.getEncoding());
        application.setDomain(applicationInfo.getDomain());
        application.setConfigResources(applicationInfo.getConfigResources());
        application.setAppProperties(applicationInfo.getAppProperties());
        application.setRedeploymentEnabled(applicationInfo.isRedeploymentEnabled());
        return application;
    }

    /**
     * Maps the four agent states one to one. Any other value throws IllegalStateException, and a
     * null status throws NullPointerException from the switch.
     */
    protected final Application.Status toDTO(final ApplicationInfo.Status status) {
        switch (status) {
        case INITIALISED:
            return Application.Status.INITIALISED;
        case STARTED:
            return Application.Status.STARTED;
        case STOPPED:
            return Application.Status.STOPPED;
        case DISPOSED:
            return Application.Status.DISPOSED;
        default:
            throw new IllegalStateException("Unknown type <" + status + ">");
        }
    }

    public ApplicationManager getApplicationManager() {
        return applicationManager;
    }

    public void setApplicationManager(ApplicationManager applicationManager) {
        this.applicationManager = applicationManager;
    }

    public ClusterManager getClusterManager() {
        return clusterManager;
    }

    public void setClusterManager(ClusterManager clusterManager) {
        this.clusterManager = clusterManager;
    }

    public DeploymentManager getDeploymentManager() {
        return deploymentManager;
    }

    public void setDeploymentManager(DeploymentManager deploymentManager) {
        this.deploymentManager = deploymentManager;
    }

    public ServerManager getServerManager() {
        return serverManager;
    }

    public void setServerManager(ServerManager serverManager) {
        this.serverManager = serverManager;
    }

    public ApplicationService getApplicationService() {
        return applicationService;
    }

    public void setApplicationService(ApplicationService applicationService) {
        this.applicationService = applicationService;
    }
}
