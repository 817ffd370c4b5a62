/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.module.launcher;

/**
 * A deployment listener that ignores everything it is not overridden for.
 */
public abstract class AbstractDeploymentListener implements DeploymentListener
{
    @Override
    public void onDeploymentSuccess(String artifactName)
    {
    }

    @Override
    public void onUndeploymentSuccess(String artifactName)
    {
    }

    @Override
    public void onUndeploymentFailure(String artifactName, Throwable cause)
    {
    }
}
