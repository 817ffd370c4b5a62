/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package com.garletia.mule.config.pool;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the threads of a named pool, named after it.
 */
public class MonitoredThreadFactory implements ThreadFactory
{
    private final String name;
    private final AtomicInteger counter = new AtomicInteger();

    public MonitoredThreadFactory(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public Thread newThread(Runnable runnable)
    {
        Thread thread = new Thread(runnable, name + "." + counter.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
