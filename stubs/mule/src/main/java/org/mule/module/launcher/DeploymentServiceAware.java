/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.module.launcher;

public interface DeploymentServiceAware
{
    void setDeploymentService(DeploymentService deploymentService);
}
