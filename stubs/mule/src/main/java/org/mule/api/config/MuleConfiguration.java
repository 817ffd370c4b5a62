/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.config;

public interface MuleConfiguration
{
    String getId();

    /**
     * True when the runtime runs as its own server (not embedded in another application).
     */
    boolean isStandalone();

    String getWorkingDirectory();

    String getMuleHomeDirectory();

    String getExtendedProperty(String name);
}
