/*
 * Turns exception notifications of a Mule context into alerts. setMuleContext must come before
 * initialise, which makes sure the notification manager maps the exception listener interface to
 * ExceptionNotification and then registers this watch as a listener; dispose unregisters it. Each
 * notified exception that passes isSubscribed becomes an ExceptionAlertInfo with the SLA, the
 * alert type, the exception class as source, the message, the printed stack trace and the
 * innermost cause, and is handed to the alert handler.
 */
package com.garletia.mmc.agent.watch;

import com.garletia.common.agent.sla.SLA;
import com.garletia.common.agent.watch.AbstractWatch;
import com.garletia.mmc.agent.v3.alert.MuleCannedAlerts;
import com.garletia.mmc.agent.v3.dto.alert.ExceptionAlertInfo;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.api.context.notification.ExceptionNotificationListener;
import org.mule.api.lifecycle.Disposable;
import org.mule.context.notification.ExceptionNotification;
import org.mule.context.notification.NotificationException;
import org.mule.context.notification.ServerNotificationManager;

/**
 * Raises an alert for each exception notified by its Mule context whose type (or
 * the type of one of its causes) is the one the SLA subscribes to, property
 * {@value MuleCannedAlerts#CANNED_ALERT_EXCEPTION_SUBSCRIPTION}; without a
 * subscription every exception raises an alert.
 */
public class ExceptionAlertWatch extends AbstractWatch<SLA> implements MuleContextAware, ExceptionNotificationListener<ExceptionNotification>, Disposable {

    /**
     * Set by setMuleContext; while it is null, initialise fails and dispose does nothing.
     */
    private MuleContext muleContext;

    @Override
    public void setMuleContext(MuleContext context) {
        this.muleContext = context;
    }

    @Override
    public void initialise() throws Exception {
        if (muleContext == null) {
            throw new IllegalStateException(getName() + " has no Mule context");
        }
        ServerNotificationManager manager = muleContext.getNotificationManager();
        // The mapping is added only when none exists for the listener interface, so one already
        // configured is kept; it tells the manager which notification type this listener interface
        // takes.
        if (!manager.getInterfaceToTypes().containsKey(ExceptionNotificationListener.class)) {
            manager.addInterfaceToType(ExceptionNotificationListener.class, ExceptionNotification.class);
        }
        try {
            muleContext.registerListener(this);
        } catch (NotificationException e) {
            // A registration failure is rethrown unchecked, so the watch's initialisation fails.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void dispose() {
        if (muleContext != null) {
            muleContext.unregisterListener(this);
        }
    }

    @Override
    public void onNotification(ExceptionNotification notification) {
        Throwable exception = notification.getException();
        if (exception == null || !isSubscribed(exception)) {
            return;
        }
        ExceptionAlertInfo alert = new ExceptionAlertInfo();
        alert.setSla(getSLA());
        alert.setAlertType(getAlertType());
        alert.setSource(exception.getClass().getName());
        alert.setTimestamp(notification.getTimestamp());
        alert.setMessage(exception.getMessage());
        StringWriter stackTrace = new StringWriter();
        exception.printStackTrace(new PrintWriter(stackTrace));
        alert.setFullMessage(stackTrace.toString());
        Throwable root = exception;
        // Walks to the innermost cause, stopping at a Throwable that is its own cause. For a
        // RuntimeException caused by an IOException with no cause, the root is the IOException.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        alert.setRootCause(root.toString());
        getAlertHandler().onAlert(alert);
    }

    protected boolean isSubscribed(Throwable exception) {
        String subscription = getSLA() == null ? null : getSLA().getProperties().get(MuleCannedAlerts.CANNED_ALERT_EXCEPTION_SUBSCRIPTION);
        // No SLA, or a missing or blank subscription, matches every exception.
        if (subscription == null || subscription.trim().length() == 0) {
            return true;
        }
        // Tests each throwable of the cause chain, and each class up its superclass chain, against
        // the trimmed name. A subscription of java.io.IOException matches a FileNotFoundException
        // wrapped in a RuntimeException.
        for (Throwable t = exception; t != null; t = t.getCause() == t ? null : t.getCause()) {
            for (Class<?> type = t.getClass(); type != null; type = type.getSuperclass()) {
                if (type.getName().equals(subscription.trim())) {
                    return true;
                }
            }
        }
        return false;
    }
}
