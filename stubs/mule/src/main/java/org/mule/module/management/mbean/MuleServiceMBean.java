/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.module.management.mbean;

/**
 * JMX view of a Mule context: the server, its build and its memory.
 */
public interface MuleServiceMBean
{
    String getServerId();

    String getVersion();

    String getVendor();

    String getBuildNumber();

    String getBuildDate();

    String getCopyright();

    String getLicense();

    String getHostname();

    String getHostIp();

    String getOsVersion();

    String getJdkVersion();

    String getConfigBuilderClassName();

    /** when the context started, as a date and time to show */
    String getStartTime();

    long getFreeMemory();

    long getMaxMemory();

    long getTotalMemory();

    boolean isInitialised();

    boolean isStopped();
}
