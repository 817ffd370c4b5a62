package com.garletia.common.agent.watch.jmx;

import com.garletia.common.agent.sla.ThresholdSLA;

import javax.management.ListenerNotFoundException;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationListener;

/**
 * This class provides a basic infrastructure for notification-based bean watch.
 * 
 * @param <T>
 *            SLA type.
 */
public abstract class AbstractNotificationMBeanWach<T extends ThresholdSLA> extends
    AbstractMBeanWatch<T> implements NotificationListener {

    /**
     * This method binds this listener to the given broadcaster.
     * 
     * @param notificationBroadcaster the broadcaster to listen.
     */
    protected final void registerNotification(final NotificationBroadcaster notificationBroadcaster) {
        // No filter and a null handback, so every notification from this broadcaster reaches
        // handleNotification.
        notificationBroadcaster.addNotificationListener(this, null, null);
    }

    /**
     * This method unbind this listener from the given broadcaster.
     * 
     * @param notificationBroadcaster broadcaster to unbind from.
     */
    protected final void unregisterNotification(final NotificationBroadcaster notificationBroadcaster) {
        try {
            // Removes every registration of this listener on the broadcaster. If none exists, the
            // exception is logged rather than thrown, so dispose can still finish.
            notificationBroadcaster.removeNotificationListener(this);
        } catch (final ListenerNotFoundException e) {
            if (getLogger().isWarnEnabled()) {
                getLogger().warn(String.format("Cannot remove <%s> from <%s>", this,
                                               notificationBroadcaster), e);
            }
        }
    }

}
