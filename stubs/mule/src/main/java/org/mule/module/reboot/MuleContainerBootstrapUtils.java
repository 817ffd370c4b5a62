/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.module.reboot;

import java.io.File;

public final class MuleContainerBootstrapUtils
{
    private MuleContainerBootstrapUtils()
    {
    }

    /**
     * The home of the runtime: the mule.home property, else the working directory.
     */
    public static File getMuleHome()
    {
        String home = System.getProperty("mule.home");
        // Mule's own MuleContainerBootstrapUtils returns null when mule.home is unset, rather than
        // the working directory.
        return new File(home != null ? home : ".").getAbsoluteFile();
    }

    public static File getMuleAppsDir()
    {
        return new File(getMuleHome(), "apps");
    }
}
