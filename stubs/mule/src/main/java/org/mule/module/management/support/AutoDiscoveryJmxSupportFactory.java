/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.module.management.support;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Gives the JMX support of the running JVM (which supports the standard object names).
 */
public final class AutoDiscoveryJmxSupportFactory implements JmxSupportFactory
{
    private static final AutoDiscoveryJmxSupportFactory INSTANCE = new AutoDiscoveryJmxSupportFactory();

    private final JmxSupport jmxSupport = new JmxSupport()
    {
        @Override
        public ObjectName getObjectName(String name) throws MalformedObjectNameException
        {
            return ObjectName.getInstance(name);
        }
    };

    private AutoDiscoveryJmxSupportFactory()
    {
    }

    public static JmxSupportFactory getInstance()
    {
        return INSTANCE;
    }

    @Override
    public JmxSupport getJmxSupport()
    {
        return jmxSupport;
    }
}
