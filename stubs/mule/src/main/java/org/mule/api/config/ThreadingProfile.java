/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.config;

/**
 * Settings of a thread pool.
 */
public interface ThreadingProfile
{
    boolean isDoThreading();

    int getMaxBufferSize();

    int getMaxThreadsActive();

    void setMaxThreadsActive(int maxThreadsActive);

    int getMaxThreadsIdle();

    int getPoolExhaustedAction();

    void setPoolExhaustedAction(int poolExhaustedAction);

    long getThreadTTL();

    void setThreadTTL(long threadTTL);

    long getThreadWaitTimeout();

    void setThreadWaitTimeout(long threadWaitTimeout);
}
