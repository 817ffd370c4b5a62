package com.garletia.common.deployment;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

/**
 * Allows applications to deploy things.
 */
public interface Deployer {

    /**
     * Deploys components onto target servers.
     * @param serverID The ID of the server onto which the deployment will be
     * done.
     * @param deploymentUnits A map (key = deployable unit ID, value = stream
     * with deployable unit contents) containing the deployment units to deploy,
     * made available as InputStreams.
     * @return A map (key = deployable unit id, value = exception thrown if
     * deployment failed (null for none)).
     */
    Map<String, Exception> deploy(String serverID,
                                  Map<String, InputStream> deploymentUnits);

    /**
     * Undeploys components from target servers.
     * @param serverID The ID of the server onto which the undeployment will be
     * done.
     * @param deploymentUnits A set containing the IDs of the deployable units to undeploy.
     * @return A map (key = deployable unit id, value = exception thrown if
     * undeployment failed (null for none)).
     */
    Map<String, Exception> undeploy(String serverID,
                                    Set<String> deploymentUnits);

    /**
     * Redeploys components onto target servers.
     * @param serverID The ID of the server onto which the redeployment will be
     * done.
     * @param deploymentUnits A map (key = deployable unit ID, value = stream
     * with deployable unit contents) containing the deployment units to redeploy,
     * made available as InputStreams.
     * @return A map (key = deployable unit id, value = exception thrown if
     * redeployment failed (null for none)).
     */
    Map<String, Exception> redeploy(String serverID,
                                    Map<String, InputStream> deploymentUnits);

}
