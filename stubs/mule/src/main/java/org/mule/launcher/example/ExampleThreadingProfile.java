/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.launcher.example;

import org.mule.api.config.ThreadingProfile;

/**
 * The settings of a thread pool of the example application, changeable while the pool runs.
 */
public class ExampleThreadingProfile implements ThreadingProfile
{
    private int maxThreadsActive;
    private final int maxThreadsIdle;
    private final int maxBufferSize;
    private int poolExhaustedAction;
    private long threadTTL;
    private long threadWaitTimeout;

    public ExampleThreadingProfile(int maxThreadsActive, int maxThreadsIdle, int maxBufferSize, long threadTTL)
    {
        this.maxThreadsActive = maxThreadsActive;
        this.maxThreadsIdle = maxThreadsIdle;
        this.maxBufferSize = maxBufferSize;
        this.threadTTL = threadTTL;
    }

    @Override
    public boolean isDoThreading()
    {
        return true;
    }

    @Override
    public int getMaxBufferSize()
    {
        return maxBufferSize;
    }

    @Override
    public int getMaxThreadsActive()
    {
        return maxThreadsActive;
    }

    @Override
    public void setMaxThreadsActive(int maxThreadsActive)
    {
        this.maxThreadsActive = maxThreadsActive;
    }

    @Override
    public int getMaxThreadsIdle()
    {
        return maxThreadsIdle;
    }

    @Override
    public int getPoolExhaustedAction()
    {
        return poolExhaustedAction;
    }

    @Override
    public void setPoolExhaustedAction(int poolExhaustedAction)
    {
        this.poolExhaustedAction = poolExhaustedAction;
    }

    @Override
    public long getThreadTTL()
    {
        return threadTTL;
    }

    @Override
    public void setThreadTTL(long threadTTL)
    {
        this.threadTTL = threadTTL;
    }

    @Override
    public long getThreadWaitTimeout()
    {
        return threadWaitTimeout;
    }

    @Override
    public void setThreadWaitTimeout(long threadWaitTimeout)
    {
        this.threadWaitTimeout = threadWaitTimeout;
    }
}
