/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.module.launcher.domain;

/**
 * A domain: resources shared by several applications.
 */
public interface Domain
{
    String getArtifactName();
}
