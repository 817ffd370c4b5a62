/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.context.notification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.mule.api.context.notification.ServerNotification;
import org.mule.api.context.notification.ServerNotificationListener;

/**
 * Hands notifications to their listeners. A listener gets a notification when
 * it implements a listener interface mapped to the notification's type and,
 * if it subscribed to a resource, when the notification is about that resource.
 */
public class ServerNotificationManager
{
    private final Map<Class<? extends ServerNotificationListener>, Set<Class<? extends ServerNotification>>> interfaceToTypes =
        new LinkedHashMap<Class<? extends ServerNotificationListener>, Set<Class<? extends ServerNotification>>>();
    private final Set<ListenerSubscriptionPair> listeners = new CopyOnWriteArraySet<ListenerSubscriptionPair>();
    private volatile boolean notificationDynamic;

    public synchronized Map<Class<? extends ServerNotificationListener>, Set<Class<? extends ServerNotification>>> getInterfaceToTypes()
    {
        Map<Class<? extends ServerNotificationListener>, Set<Class<? extends ServerNotification>>> copy =
            new LinkedHashMap<Class<? extends ServerNotificationListener>, Set<Class<? extends ServerNotification>>>();
        for (Map.Entry<Class<? extends ServerNotificationListener>, Set<Class<? extends ServerNotification>>> entry : interfaceToTypes.entrySet())
        {
            copy.put(entry.getKey(), new HashSet<Class<? extends ServerNotification>>(entry.getValue()));
        }
        return copy;
    }

    public synchronized void addInterfaceToType(Class<? extends ServerNotificationListener> iface,
                                                Class<? extends ServerNotification> type)
    {
        Set<Class<? extends ServerNotification>> types = interfaceToTypes.get(iface);
        if (types == null)
        {
            types = new HashSet<Class<? extends ServerNotification>>();
            interfaceToTypes.put(iface, types);
        }
        types.add(type);
    }

    public void setNotificationDynamic(boolean notificationDynamic)
    {
        this.notificationDynamic = notificationDynamic;
    }

    public boolean isNotificationDynamic()
    {
        return notificationDynamic;
    }

    public void addListener(ServerNotificationListener<?> listener)
    {
        listeners.add(new ListenerSubscriptionPair(listener));
    }

    public void addListenerSubscription(ServerNotificationListener<?> listener, String subscription)
    {
        listeners.add(new ListenerSubscriptionPair(listener, subscription));
    }

    /**
     * Removes every subscription of the listener.
     */
    public void removeListener(ServerNotificationListener<?> listener)
    {
        for (Iterator<ListenerSubscriptionPair> i = listeners.iterator(); i.hasNext();)
        {
            ListenerSubscriptionPair pair = i.next();
            if (pair.getListener() == listener)
            {
                listeners.remove(pair);
            }
        }
    }

    public Collection<ListenerSubscriptionPair> getListeners()
    {
        return new ArrayList<ListenerSubscriptionPair>(listeners);
    }

    /**
     * Listeners are called on the caller's thread while the notification is fired, unlike Mule's
     * manager, which queues notifications that are not synchronous events and delivers them from
     * its own worker.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void fireNotification(ServerNotification notification)
    {
        for (ListenerSubscriptionPair pair : listeners)
        {
            // A subscription must equal the resource identifier exactly in this stub, whereas Mule
            // matches the subscription as a wildcard pattern.
            if (!pair.isNullSubscription() && !pair.getSubscription().equals(notification.getResourceIdentifier()))
            {
                continue;
            }
            if (isDelivered(pair.getListener(), notification))
            {
                ((ServerNotificationListener) pair.getListener()).onNotification(notification);
            }
        }
    }

    private synchronized boolean isDelivered(ServerNotificationListener<?> listener, ServerNotification notification)
    {
        for (Map.Entry<Class<? extends ServerNotificationListener>, Set<Class<? extends ServerNotification>>> entry : interfaceToTypes.entrySet())
        {
            if (!entry.getKey().isInstance(listener))
            {
                continue;
            }
            for (Class<? extends ServerNotification> type : entry.getValue())
            {
                if (type.isInstance(notification))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
