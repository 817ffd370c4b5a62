/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.module.launcher.artifact;

public interface ArtifactClassLoader
{
    ClassLoader getClassLoader();
}
