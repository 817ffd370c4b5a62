/*
 * Cleans and redeploys every managed server. cleanAndRedeploy first collects the servers of group
 * "all" and then the nodes of each cluster in that group. On each server that reports up, it
 * undeploys every application except the default one and any whose name contains the agent marker.
 * It then asks the DeploymentManager to deploy every deployment it lists, by id. Collaborators are
 * injected through the setters and must be set before use. The outcome is reduced to 0 on success
 * or -1 on any exception.
 */
package com.garletia.mmc.recovery;

import com.garletia.common.remoting.RemoteContext;
import com.garletia.mmc.ClusterManager;
import com.garletia.mmc.DeploymentException;
import com.garletia.mmc.DeploymentManager;
import com.garletia.mmc.RecoveryManager;
import com.garletia.mmc.Server;
import com.garletia.mmc.ServerDownException;
import com.garletia.mmc.ServerManager;
import com.garletia.mmc.agent.v3.dto.ApplicationInfo;
import com.garletia.mmc.agent.v3.service.ApplicationService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.ee.common.dto.Cluster;
import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.query.QueryException;
import org.mule.galaxy.security.AccessException;

/**
 * Implementation of RecoveryManager
 *
 */
public class RecoveryManagerImpl implements RecoveryManager
{
    private ServerManager serverManager;
    private ClusterManager clusterManager;
    private ApplicationService applicationService;
    private DeploymentManager deploymentManager;
    /**
     * Passed to RemoteContext.setSoTimeout before undeploying, since each undeploy may run long;
     * 600000 is ten minutes if read as milliseconds, like a socket timeout.
     */
    private static final int DEFAULT_UNDEPLOYMENT_TIMEOUT = 600000;
    Log logger = LogFactory.getLog(getClass());
    /**
     * Runs one undeploy task per server in the multi-threaded variant; the sequential path does
     * not touch it.
     */
    private Executor executor;    
    
	@Override
	public int cleanAndRedeploy()
    {
        try
        {
            // The order matters: undeploy must finish on every server before redeploy starts, and
            // an exception at any step skips all the later steps.
            List<Server> registeredServers = getRegisteredServers();
            undeployApplications(registeredServers);
            redeployApplications();
            return 0;
        } catch (Exception e)
        {
            // Only the exception message is logged, not the stack trace, and the caller sees just
            // -1 whichever step failed.
            logger.error(String.format("Unable to clean and redeploy: \"%s\"", e.getMessage()));
            return -1;
        }
    }
	
    private void undeployApplications(List<Server> servers)
    {
        // Set once, before the loop, so it covers every list and undeploy call made for all
        // servers.
        RemoteContext.setSoTimeout(DEFAULT_UNDEPLOYMENT_TIMEOUT);

        for (Server server : servers)
        {
            String id = server.getId();
            // Set before any remote call for this server; HttpInvokerRequestExecutor reads
            // RemoteContext.getServerId() when it builds each POST and throws
            // IllegalArgumentException if it is null.
            RemoteContext.setServerId(id);
            // A server that is down is skipped entirely, so its applications are left in place and
            // only the redeploy step reaches it.
            if (serverManager.isServerUp(id))
            {
                Set<ApplicationInfo> applications = applicationService.list();

                for (ApplicationInfo app : applications)
                {
                    String appName = app.getName();

                    /*
                     * Don't undeploy the default application or the agent itself
                     */
                    if ("default".equalsIgnoreCase(appName) || (appName.toLowerCase().indexOf("mmc-agent") >= 0)) continue;

                    // The filter is case-insensitive, so "Default" and "My-MMC-Agent-3" are both
                    // kept, while "orders" is undeployed.
                    applicationService.undeploy(appName);
                }
            }
        }
    }
    
    private void undeployApplicationsMultiThreaded(List<Server> servers)
    {
        RemoteContext.setSoTimeout(DEFAULT_UNDEPLOYMENT_TIMEOUT);
        
        // Sized to the server count, and each task counts down in its finally block, so a task
        // that throws still releases the wait; with no servers, await returns at once.
        final CountDownLatch latch = new CountDownLatch(servers.size());

        for (final Server server : servers)
        {
            executor.execute(new Runnable() {
            
                @Override
                public void run()
                {
                    try
                    {
                        String id = server.getId();
                        RemoteContext.setServerId(id);    
                        if (serverManager.isServerUp(id))
                        {
                            Set<ApplicationInfo> applications = applicationService.list();
                            for (ApplicationInfo app : applications)
                            {
                                String appName = app.getName();
            
                                /*
                                 * Don't undeploy the default application or the agent itself
                                 */
                                if ("default".equalsIgnoreCase(appName) || (appName.toLowerCase().indexOf("mmc-agent") >= 0)) continue;
                                applicationService.undeploy(appName);
                            }
                        }
                    }
                    finally
                    {
                        latch.countDown();
                    }
                }
            });        
        }
        
        try
        {
            // Blocks until every task has counted down; an interrupt ends the wait and returns
            // without waiting for the tasks still running.
            latch.await();
        }
        catch (InterruptedException e) {}        
    }    

   /**
     * This method is responsible for redeploying the applications that were deployed before calling the clean and
     * redeploy method
     */
    private void redeployApplications() throws NotFoundException, RegistryException, PolicyException, IOException,
            DeploymentException
    {
        // Every listed deployment is redeployed with one deploy call, whether or not its target
        // servers are currently up; any failure propagates to cleanAndRedeploy.
        List<Deployment> deployments = deploymentManager.list();
        List<String> deploymentIds = new ArrayList<String>();
        /*
         * Here could be other level of filtering -> only deploy applications to servers that currently are up
         */
        for (Deployment deployment : deployments)
            deploymentIds.add(deployment.getId());
        deploymentManager.deploy(deploymentIds);
    }

    private List<Server> getRegisteredServers() throws QueryException, AccessException, RegistryException,
            NotFoundException, ServerDownException, IOException
    {
        Results<Server> queryResult = serverManager.getServersForGroup("all", 0, -1, null);
        List<Server> result = queryResult.getData();

        // Cluster nodes are appended to the same list returned by the server query, so the
        // undeploy pass visits standalone servers first and then each cluster's nodes.
        List<Cluster> clusters = clusterManager.getClustersForGroup("all");
        for (Cluster cluster : clusters)
        {
            String clusterId = cluster.getId();
            List<Server> clusterNodes = clusterManager.getNodes(clusterId);
            result.addAll(clusterNodes);
        }
        return result;
    }

    public ServerManager getServerManager()
    {
        return serverManager;
    }

    public void setServerManager(ServerManager serverManager)
    {
        this.serverManager = serverManager;
    }

    public ApplicationService getApplicationService()
    {
        return applicationService;
    }

    public void setApplicationService(ApplicationService applicationService)
    {
        this.applicationService = applicationService;
    }

    public DeploymentManager getDeploymentManager()
    {
        return deploymentManager;
    }

    public void setDeploymentManager(DeploymentManager deploymentManager)
    {
        this.deploymentManager = deploymentManager;
    }

	public Executor getExecutor()
    {
        return executor;
    }

    public void setExecutor(Executor executor)
    {
        this.executor = executor;
    }

    public ClusterManager getClusterManager()
    {
        return clusterManager;
    }

    public void setClusterManager(ClusterManager clusterManager)
    {
        this.clusterManager = clusterManager;
    }
}
