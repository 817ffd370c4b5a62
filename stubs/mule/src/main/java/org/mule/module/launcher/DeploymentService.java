/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.module.launcher;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.mule.module.launcher.application.Application;

/**
 * Deploys, undeploys and lists the applications of a standalone runtime.
 */
public interface DeploymentService
{
    List<Application> getApplications();

    Application findApplication(String appName);

    /**
     * The lock held while a deployment operation runs.
     */
    ReentrantLock getLock();

    void deploy(URL appArchiveUrl) throws IOException;

    void undeploy(String appName);

    void redeploy(String artifactName);

    void addDeploymentListener(DeploymentListener listener);

    void removeDeploymentListener(DeploymentListener listener);

    void addStartupListener(StartupListener listener);
}
