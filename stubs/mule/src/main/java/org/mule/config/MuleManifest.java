/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * What the runtime says about itself: its version, vendor and build, from the
 * {@code mule-manifest.properties} shipped beside this class.
 */
public final class MuleManifest
{
    private static final Properties MANIFEST = load();

    private MuleManifest()
    {
    }

    private static Properties load()
    {
        Properties properties = new Properties();
        // Reads a properties file here; Mule reads its jar's manifest attributes instead.
        InputStream in = MuleManifest.class.getResourceAsStream("mule-manifest.properties");
        if (in != null)
        {
            try
            {
                properties.load(in);
            }
            catch (IOException e)
            {
                // no manifest: every value unknown
            }
            finally
            {
                try
                {
                    in.close();
                }
                catch (IOException ignored)
                {
                    // nothing to do
                }
            }
        }
        return properties;
    }

    /**
     * Version of the runtime.
     */
    public static String getProductVersion()
    {
        return MANIFEST.getProperty("version", "Unknown");
    }

    public static String getVendorName()
    {
        return MANIFEST.getProperty("vendor", "Unknown");
    }

    public static String getBuildNumber()
    {
        return MANIFEST.getProperty("build", "Unknown");
    }
}
