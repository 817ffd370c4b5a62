/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.module.management.support;

public interface JmxSupportFactory
{
    JmxSupport getJmxSupport();
}
