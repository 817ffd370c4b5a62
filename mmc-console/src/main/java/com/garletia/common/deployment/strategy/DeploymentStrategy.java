package com.garletia.common.deployment.strategy;

import com.garletia.common.deployment.Deployer;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

/**
 * Provides an abstraction of the concept of an strategy that allows to deploy an apps to the servers
 */
public interface DeploymentStrategy {
    /**
     * Returns the Deployer that the strategy calls for each server.
     */
    public Deployer getDeployer();

    /**
     * Deploy on the servers the map received
     */
    public Map<String, Map<String, Exception>> deploy(final Map<String, Map<String, InputStream>> deploymentMap);

    
    /**
     * Re-deploy on the servers the map received
     */
    public Map<String, Map<String, Exception>> redeploy(final Map<String, Map<String, InputStream>> deploymentMap);
    
    /**
     * undeploy the map of apps received
     */
    public Map<String, Map<String, Exception>> undeploy(final Map<String, Set<String>> undeploymentMap);
}
