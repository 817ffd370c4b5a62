/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.management.stats;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the events a flow received and processed, its errors and processing times.
 */
public class FlowConstructStatistics
{
    private final String name;
    private volatile boolean enabled = true;
    private final AtomicLong asyncEventsReceived = new AtomicLong();
    private final AtomicLong syncEventsReceived = new AtomicLong();
    private final AtomicLong executionErrors = new AtomicLong();
    private final AtomicLong fatalErrors = new AtomicLong();
    private final AtomicLong processedEvents = new AtomicLong();
    private final AtomicLong totalProcessingTime = new AtomicLong();
    private final AtomicLong minProcessingTime = new AtomicLong(-1);
    private final AtomicLong maxProcessingTime = new AtomicLong();

    public FlowConstructStatistics(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void incReceivedEventAsync()
    {
        asyncEventsReceived.incrementAndGet();
    }

    public void incReceivedEventSync()
    {
        syncEventsReceived.incrementAndGet();
    }

    public void incExecutionError()
    {
        executionErrors.incrementAndGet();
    }

    public void incFatalError()
    {
        fatalErrors.incrementAndGet();
    }

    /**
     * Counts one processed event that took the given time.
     */
    public synchronized void addCompleteFlowExecutionTime(long time)
    {
        processedEvents.incrementAndGet();
        totalProcessingTime.addAndGet(time);
        if (minProcessingTime.get() < 0 || time < minProcessingTime.get())
        {
            minProcessingTime.set(time);
        }
        if (time > maxProcessingTime.get())
        {
            maxProcessingTime.set(time);
        }
    }

    public long getAsyncEventsReceived()
    {
        return asyncEventsReceived.get();
    }

    public long getSyncEventsReceived()
    {
        return syncEventsReceived.get();
    }

    public long getTotalEventsReceived()
    {
        return getAsyncEventsReceived() + getSyncEventsReceived();
    }

    public long getExecutionErrors()
    {
        return executionErrors.get();
    }

    public long getFatalErrors()
    {
        return fatalErrors.get();
    }

    public long getProcessedEvents()
    {
        return processedEvents.get();
    }

    public long getTotalProcessingTime()
    {
        return totalProcessingTime.get();
    }

    public long getAverageProcessingTime()
    {
        long processed = getProcessedEvents();
        return processed == 0 ? 0 : getTotalProcessingTime() / processed;
    }

    public long getMinProcessingTime()
    {
        return Math.max(0, minProcessingTime.get());
    }

    public long getMaxProcessingTime()
    {
        return maxProcessingTime.get();
    }

    public synchronized void clear()
    {
        asyncEventsReceived.set(0);
        syncEventsReceived.set(0);
        executionErrors.set(0);
        fatalErrors.set(0);
        processedEvents.set(0);
        totalProcessingTime.set(0);
        minProcessingTime.set(-1);
        maxProcessingTime.set(0);
    }
}
