/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.module.launcher;

/**
 * Told about the deployments and undeployments of applications.
 */
public interface DeploymentListener
{
    void onDeploymentSuccess(String artifactName);

    void onUndeploymentSuccess(String artifactName);

    void onUndeploymentFailure(String artifactName, Throwable cause);
}
