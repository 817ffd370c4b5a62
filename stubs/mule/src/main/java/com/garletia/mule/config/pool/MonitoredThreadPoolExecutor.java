/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package com.garletia.mule.config.pool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.mule.api.config.ThreadingProfile;

/**
 * A named thread pool sized by a threading profile, whose profile can be changed while it runs.
 */
public class MonitoredThreadPoolExecutor extends ThreadPoolExecutor
{
    private final String name;
    private volatile ThreadingProfile threadingProfile;

    public MonitoredThreadPoolExecutor(String name, ThreadingProfile profile)
    {
        super(Math.min(profile.getMaxThreadsIdle(), profile.getMaxThreadsActive()), profile.getMaxThreadsActive(),
            profile.getThreadTTL(), TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(profile.getMaxBufferSize() > 0 ? profile.getMaxBufferSize() : Integer.MAX_VALUE),
            new MonitoredThreadFactory(name));
        this.name = name;
        this.threadingProfile = profile;
    }

    public String getName()
    {
        return name;
    }

    public int getCurrentQueueSize()
    {
        return getQueue().size();
    }

    public int getActiveTasksCount()
    {
        return getActiveCount();
    }

    public ThreadingProfile getThreadingProfile()
    {
        return threadingProfile;
    }

    /**
     * Applies the profile's maximum of active threads and thread time-to-live.
     */
    public synchronized void setThreadingProfile(ThreadingProfile profile)
    {
        int max = profile.getMaxThreadsActive();
        if (max < getCorePoolSize())
        {
            setCorePoolSize(max);
        }
        setMaximumPoolSize(max);
        if (profile.getThreadTTL() > 0)
        {
            setKeepAliveTime(profile.getThreadTTL(), TimeUnit.MILLISECONDS);
        }
        this.threadingProfile = profile;
    }
}
