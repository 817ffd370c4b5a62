/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.management.stats;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Statistics of a service: those of a flow, plus events sent, component
 * executions, the queue and the inbound and outbound routers.
 */
public class ServiceStatistics extends FlowConstructStatistics
{
    private final AtomicLong asyncEventsSent = new AtomicLong();
    private final AtomicLong syncEventsSent = new AtomicLong();
    private final AtomicLong executedEvents = new AtomicLong();
    private final AtomicLong totalExecutionTime = new AtomicLong();
    private final AtomicLong minExecutionTime = new AtomicLong(-1);
    private final AtomicLong maxExecutionTime = new AtomicLong();
    private final AtomicLong queuedEvents = new AtomicLong();
    private final AtomicLong maxQueueSize = new AtomicLong();
    // the queue's size each time an event was queued, summed, and how many times that was
    private final AtomicLong queueSizeTotal = new AtomicLong();
    private final AtomicLong queueSizeSamples = new AtomicLong();
    private final RouterStatistics inboundRouterStat = new RouterStatistics();
    private final RouterStatistics outboundRouterStat = new RouterStatistics();
    private final ComponentStatistics componentStat = new ComponentStatistics();

    public ServiceStatistics(String name)
    {
        super(name);
    }

    public void incSentEventAsync()
    {
        asyncEventsSent.incrementAndGet();
    }

    public void incSentEventSync()
    {
        syncEventsSent.incrementAndGet();
    }

    public synchronized void addExecutionTime(long time)
    {
        executedEvents.incrementAndGet();
        totalExecutionTime.addAndGet(time);
        if (minExecutionTime.get() < 0 || time < minExecutionTime.get())
        {
            minExecutionTime.set(time);
        }
        if (time > maxExecutionTime.get())
        {
            maxExecutionTime.set(time);
        }
    }

    public synchronized void incQueuedEvent()
    {
        long queued = queuedEvents.incrementAndGet();
        if (queued > maxQueueSize.get())
        {
            maxQueueSize.set(queued);
        }
        queueSizeTotal.addAndGet(queued);
        queueSizeSamples.incrementAndGet();
    }

    public void decQueuedEvent()
    {
        queuedEvents.decrementAndGet();
    }

    public long getAsyncEventsSent()
    {
        return asyncEventsSent.get();
    }

    public long getSyncEventsSent()
    {
        return syncEventsSent.get();
    }

    public long getTotalEventsSent()
    {
        return getAsyncEventsSent() + getSyncEventsSent();
    }

    public long getExecutedEvents()
    {
        return executedEvents.get();
    }

    public long getTotalExecutionTime()
    {
        return totalExecutionTime.get();
    }

    public long getAverageExecutionTime()
    {
        long executed = getExecutedEvents();
        return executed == 0 ? 0 : getTotalExecutionTime() / executed;
    }

    public long getMinExecutionTime()
    {
        return Math.max(0, minExecutionTime.get());
    }

    public long getMaxExecutionTime()
    {
        return maxExecutionTime.get();
    }

    public long getQueuedEvents()
    {
        return queuedEvents.get();
    }

    public long getAverageQueueSize()
    {
        long samples = queueSizeSamples.get();
        return samples == 0 ? 0 : queueSizeTotal.get() / samples;
    }

    public long getMaxQueueSize()
    {
        return maxQueueSize.get();
    }

    public RouterStatistics getInboundRouterStat()
    {
        return inboundRouterStat;
    }

    public RouterStatistics getOutboundRouterStat()
    {
        return outboundRouterStat;
    }

    public ComponentStatistics getComponentStat()
    {
        return componentStat;
    }

    @Override
    public synchronized void clear()
    {
        super.clear();
        asyncEventsSent.set(0);
        syncEventsSent.set(0);
        executedEvents.set(0);
        totalExecutionTime.set(0);
        minExecutionTime.set(-1);
        maxExecutionTime.set(0);
        queuedEvents.set(0);
        maxQueueSize.set(0);
        queueSizeTotal.set(0);
        queueSizeSamples.set(0);
    }
}
