/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.module.management.mbean;

/**
 * JMX view of a context's configuration.
 */
public interface MuleConfigurationServiceMBean
{
    String getEncoding();

    long getShutdownTimeout();

    boolean isSynchronous();

    long getSynchronousEventTimeout();

    long getTransactionTimeout();

    String getWorkingDirectory();
}
