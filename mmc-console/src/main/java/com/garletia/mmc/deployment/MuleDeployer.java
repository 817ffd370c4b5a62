/*
 * Deploys, redeploys and undeploys artifacts on one remote server through ApplicationService, one
 * artifact at a time. Each method first points RemoteContext at the target server. Then, for each
 * artifact, it sets the socket timeout for that kind of operation and makes the call. Failures are
 * caught per artifact and recorded, so one failing artifact does not stop the rest. The returned
 * map holds null for each success and the exception for each failure.
 */
package com.garletia.mmc.deployment;

import com.garletia.common.deployment.Deployer;
import com.garletia.common.remoting.RemoteContext;
import com.garletia.mmc.agent.v3.service.ApplicationService;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MuleDeployer implements Deployer
{
    private final ApplicationService applicationService;

    /**
     * Timeouts are in milliseconds and are passed to RemoteContext.setSoTimeout before each call.
     * They are not validated, so zero or negative values reach RemoteContext unchanged.
     */
    private final int deploymentTimeout;
    private static final int DEFAULT_DEPLOYMENT_TIMEOUT = 60 * 60 * 1000; // 1 hour

    private final int redeploymentTimeout;
    private static final int DEFAULT_REDEPLOYMENT_TIMEOUT = 60 * 60 * 1000; // 1 hour

    private final int undeploymentTimeout;
    private static final int DEFAULT_UNDEPLOYMENT_TIMEOUT = 10 * 60 * 1000; // 10 minutes

    /**
     * Uses one hour for deploy and redeploy and ten minutes for undeploy.
     */
    public MuleDeployer(ApplicationService applicationService)
    {
        this(applicationService,
             DEFAULT_DEPLOYMENT_TIMEOUT,
             DEFAULT_REDEPLOYMENT_TIMEOUT,
             DEFAULT_UNDEPLOYMENT_TIMEOUT);
    }

    public MuleDeployer(ApplicationService applicationService,
                        int deploymentTimeout,
                        int redeploymentTimeout,
                        int undeploymentTimeout)
    {
        super();

        if (applicationService == null)
        {
            throw new NullPointerException("null applicationService");
        }

        this.applicationService = applicationService;

        this.deploymentTimeout = deploymentTimeout;
        this.redeploymentTimeout = redeploymentTimeout;
        this.undeploymentTimeout = undeploymentTimeout;
    }

    public final Map<String, Exception> deploy(String serverId, Map<String, InputStream> artifacts)
    {
        // Set once, before the loop, so every artifact in this call goes to the same server.
        RemoteContext.setServerId(serverId);

        Map<String, Exception> results = new HashMap<String, Exception>();

        for (Map.Entry<String, InputStream> artifact : artifacts.entrySet())
        {
            String artifactName = artifact.getKey();
            try
            {
                // Set before each remote call, so every deploy runs with the deploy timeout.
                RemoteContext.setSoTimeout(deploymentTimeout);

                applicationService.deploy(artifactName,
                                          artifact.getValue());
                // A null value marks success, and every artifact gets an entry, so callers must
                // check values rather than keys; empty input gives an empty map.
                results.put(artifactName, null);
            }
            catch (Exception e)
            {
                // Any Exception is recorded and the loop moves on; the input streams are not
                // closed here.
                results.put(artifactName, e);
            }
        }

        return results;
    }

    public final Map<String, Exception> redeploy(String serverId, Map<String, InputStream> artifacts)

    {
        RemoteContext.setServerId(serverId);

        Map<String, Exception> results = new HashMap<String, Exception>();

        for (Map.Entry<String, InputStream> artifact : artifacts.entrySet())
        {
            String artifactName = artifact.getKey();
            try
            {
                // Same pattern as deploy, using the redeploy timeout.
                RemoteContext.setSoTimeout(redeploymentTimeout);

                applicationService.redeploy(artifactName,
                                            artifact.getValue());
                results.put(artifactName, null);
            }
            catch (Exception e)
            {
                results.put(artifactName, e);
            }
        }

        return results;
    }

    public final Map<String, Exception> undeploy(String serverId, Set<String> artifacts)
    {
        RemoteContext.setServerId(serverId);

        Map<String, Exception> results = new HashMap<String, Exception>();

        // Undeploy needs only artifact names, so it takes a Set rather than a map of streams;
        // results are keyed by those names.
        for (String artifact : artifacts)
        {
            try
            {
                RemoteContext.setSoTimeout(undeploymentTimeout);

                applicationService.undeploy(artifact);
                results.put(artifact, null);
            }
            catch (Exception e)
            {
                results.put(artifact, e);
            }
        }

        return results;
    }
}
