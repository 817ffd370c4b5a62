package com.garletia.mmc.agent.v3.service;

import com.garletia.mmc.agent.v3.dto.ApplicationInfo;
import com.garletia.mmc.agent.v3.dto.DeploymentException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * Application management functionality.
 */
public interface ApplicationService {

    /**
     * Lists all deployed Applications.
     *
     * @return Application Infos.
     */
    Set<ApplicationInfo> list();

    /**
     * Deploys an Application.
     *
     * @param applicationName Application name.
     * @param data            Application artifact.
     * @throws DeploymentException If a failure during the deployment occurs.
     * @throws IOException
     */
    void deploy(String applicationName, InputStream data) throws DeploymentException, IOException;

    /**
     * Redeploys an Application.
     *
     * @param applicationName Application name.
     * @param data            Application artifact.
     * @throws DeploymentException If a failure during the redeployment occurs.
     * @throws IOException
     */
    void redeploy(String applicationName, InputStream data) throws DeploymentException, IOException;

    /**
     * Undeploys an Application.
     *
     * @param applicationName Application name.
     */
    void undeploy(String applicationName);

    /**
     * Starts an application if not started already.
     *
     * @param applicationName Application name.
     */
    void start(String applicationName);

    /**
     * Restarts an application if it is not starting.
     *
     * @param applicationName Application name.
     */
    void restart(String applicationName);

    /**
     * Stops an applications if not stopped already.
     *
     * @param applicationName Application name.
     */
    void stop(String applicationName);
}
