/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.management.stats;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Counts the messages a router received, routed, did not route and caught.
 */
public class RouterStatistics
{
    private static final Log logger = LogFactory.getLog(RouterStatistics.class);

    private volatile boolean enabled = true;
    private final AtomicLong totalReceived = new AtomicLong();
    private final AtomicLong totalRouted = new AtomicLong();
    private final AtomicLong notRouted = new AtomicLong();
    private final AtomicLong caughtMessages = new AtomicLong();

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void incrementReceived()
    {
        totalReceived.incrementAndGet();
    }

    public void incrementRouted()
    {
        totalRouted.incrementAndGet();
    }

    public void incrementNoRoutedMessage()
    {
        notRouted.incrementAndGet();
    }

    public void incrementCaughtMessage()
    {
        caughtMessages.incrementAndGet();
    }

    public long getTotalReceived()
    {
        return totalReceived.get();
    }

    public long getTotalRouted()
    {
        return totalRouted.get();
    }

    public long getNotRouted()
    {
        return notRouted.get();
    }

    public long getCaughtMessages()
    {
        return caughtMessages.get();
    }

    public void clear()
    {
        totalReceived.set(0);
        totalRouted.set(0);
        notRouted.set(0);
        caughtMessages.set(0);
    }

    public void logSummary()
    {
        if (logger.isInfoEnabled())
        {
            logger.info(String.format("Router: received %d, routed %d, not routed %d, caught %d",
                getTotalReceived(), getTotalRouted(), getNotRouted(), getCaughtMessages()));
        }
    }
}
