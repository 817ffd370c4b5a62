/*
 * Sends a per-server deployment request to the shared Deployer one server at a time, in the
 * iteration order of the given map. Each of deploy, redeploy and undeploy builds a fresh result
 * map keyed by server ID, whose value is the per-unit result map the Deployer returned for that
 * server.
 */
package com.garletia.common.deployment.strategy;

import com.garletia.common.deployment.Deployer;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * a deployment strategy that will call the deployer sequentially iterating the map
 */
public class SequentialDeploymentStrategy extends AbstractDeploymentStrategy {

    public SequentialDeploymentStrategy(final Deployer deployer) {
        super(deployer);
    }

    @Override
    public Map<String, Map<String, Exception>> deploy(final Map<String, Map<String, InputStream>> deployment) {
        final Map<String, Map<String, Exception>> allResults = new HashMap<String, Map<String, Exception>>();
        // Calls run one after another on the calling thread; an exception thrown by the Deployer
        // stops the loop and discards results already gathered. An empty input yields an empty
        // result map.
        for (Map.Entry<String, Map<String, InputStream>> entry : deployment.entrySet()) {
            String serverID = entry.getKey();
            allResults.put(serverID, this.getDeployer().deploy(serverID, entry.getValue()));
        }
        return allResults;
    }

    @Override
    public Map<String, Map<String, Exception>> redeploy(final Map<String, Map<String, InputStream>> deployment) {
        final Map<String, Map<String, Exception>> allResults = new HashMap<String, Map<String, Exception>>();
        for (Map.Entry<String, Map<String, InputStream>> entry : deployment.entrySet()) {
            String serverID = entry.getKey();
            allResults.put(serverID, this.getDeployer().redeploy(serverID, entry.getValue()));
        }
        return allResults;
    }

    @Override
    public Map<String, Map<String, Exception>> undeploy(final Map<String, Set<String>> undeployment) {
        // Same order and error behaviour as deploy.
        final Map<String, Map<String, Exception>> allResults = new HashMap<String, Map<String, Exception>>();
        for (Map.Entry<String, Set<String>> entry : undeployment.entrySet()) {
            String serverID = entry.getKey();
            allResults.put(serverID, this.getDeployer().undeploy(serverID, entry.getValue()));
        }
        return allResults;
    }

}
