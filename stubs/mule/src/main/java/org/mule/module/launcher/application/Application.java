/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.module.launcher.application;

import org.mule.api.MuleContext;
import org.mule.module.launcher.artifact.ArtifactClassLoader;
import org.mule.module.launcher.descriptor.ApplicationDescriptor;

/**
 * A deployed application: its descriptor, class loader and Mule context.
 */
public interface Application
{
    String getArtifactName();

    ApplicationDescriptor getDescriptor();

    ArtifactClassLoader getArtifactClassLoader();

    /**
     * The context of the application, null while it is not deployed.
     */
    MuleContext getMuleContext();

    void start();

    void stop();
}
