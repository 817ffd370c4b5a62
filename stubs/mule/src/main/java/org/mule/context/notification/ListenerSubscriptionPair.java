/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.context.notification;

import org.mule.api.context.notification.ServerNotificationListener;

/**
 * A listener and the resource it listens to (null for every resource).
 */
public class ListenerSubscriptionPair
{
    private final ServerNotificationListener<?> listener;
    private final String subscription;

    public ListenerSubscriptionPair(ServerNotificationListener<?> listener)
    {
        this(listener, null);
    }

    public ListenerSubscriptionPair(ServerNotificationListener<?> listener, String subscription)
    {
        this.listener = listener;
        this.subscription = subscription;
    }

    public ServerNotificationListener<?> getListener()
    {
        return listener;
    }

    public String getSubscription()
    {
        return subscription;
    }

    public boolean isNullSubscription()
    {
        return subscription == null;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof ListenerSubscriptionPair))
        {
            return false;
        }
        ListenerSubscriptionPair pair = (ListenerSubscriptionPair) other;
        return listener == pair.listener
               && (subscription == null ? pair.subscription == null : subscription.equals(pair.subscription));
    }

    @Override
    public int hashCode()
    {
        return System.identityHashCode(listener) * 31 + (subscription == null ? 0 : subscription.hashCode());
    }
}
