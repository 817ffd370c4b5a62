/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.config;

/**
 * Size of the queue in front of a service.
 */
public class QueueProfile
{
    private final int maxOutstandingMessages;

    public QueueProfile(int maxOutstandingMessages)
    {
        this.maxOutstandingMessages = maxOutstandingMessages;
    }

    public int getMaxOutstandingMessages()
    {
        return maxOutstandingMessages;
    }
}
