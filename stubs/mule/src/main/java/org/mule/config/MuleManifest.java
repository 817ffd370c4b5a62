/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.config;

public final class MuleManifest
{
    private MuleManifest()
    {
    }

    /**
     * Version of the runtime, as written in the manifest of its jar.
     */
    public static String getProductVersion()
    {
        Package p = MuleManifest.class.getPackage();
        String version = p == null ? null : p.getImplementationVersion();
        return version != null ? version : "Unknown";
    }
}
