/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.management.stats;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the executions of a component.
 */
public class ComponentStatistics
{
    private volatile boolean enabled = true;
    private final AtomicLong executedEvents = new AtomicLong();

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void incExecutedEvents()
    {
        executedEvents.incrementAndGet();
    }

    public long getExecutedEvents()
    {
        return executedEvents.get();
    }

    public void clear()
    {
        executedEvents.set(0);
    }
}
