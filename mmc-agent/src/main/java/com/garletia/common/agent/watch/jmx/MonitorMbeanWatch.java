/*
 * Drives JMX Monitor objects, each observing one MBean, and turns their notifications into
 * threshold events. addObserved pairs an ObjectName with a monitor before initialise. initialise
 * points each monitor at its object and the shared attribute, subscribes this listener, hands it
 * the platform MBean server and starts it. handleNotification maps each notification type to a
 * ThresholdEventType and passes it with the trigger value to handlePossibleBreach, and dispose
 * stops and unsubscribes every monitor.
 */
package com.garletia.common.agent.watch.jmx;

import com.garletia.common.agent.sla.ThresholdEventType;
import com.garletia.common.agent.sla.ThresholdSLA;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.monitor.Monitor;
import javax.management.monitor.MonitorNotification;

public class MonitorMbeanWatch extends AbstractNotificationMBeanWach<ThresholdSLA> {

    /**
     * Keyed by observed object, so adding the same ObjectName twice keeps only the last monitor;
     * iteration order is not defined.
     */
    private final Map<ObjectName, Monitor> monitored = new HashMap<ObjectName, Monitor>();

    /**
     * One attribute name shared by every monitor.
     */
    private final String observedAttribute;


    public MonitorMbeanWatch(final String observedAttribute) {
        this.observedAttribute = observedAttribute;
    }

    /**
     * Only entries added before initialise are started; later ones are stored but not started.
     */
    public void addObserved(final ObjectName observedObject, final Monitor monitor) {
        monitored.put(observedObject, monitor);
    }


    /**
     * Any other type, including the monitor error notification types, throws
     * IllegalArgumentException, which propagates out of handleNotification.
     */
    protected final ThresholdEventType toThresholdEventType(final MonitorNotification notification) {
        if (MonitorNotification.THRESHOLD_HIGH_VALUE_EXCEEDED.equals(notification.getType())) {
            return ThresholdEventType.SLA_BREACHED_HIGH;
        } else if (MonitorNotification.THRESHOLD_LOW_VALUE_EXCEEDED.equals(notification.getType())) {
            return ThresholdEventType.SLA_BREACHED_LOW;
        } else if (MonitorNotification.THRESHOLD_VALUE_EXCEEDED.equals(notification.getType())
            || MonitorNotification.STRING_TO_COMPARE_VALUE_DIFFERED.equals(notification.getType())) {
            return ThresholdEventType.SLA_BREACHED_GENERIC;
        } else if (MonitorNotification.STRING_TO_COMPARE_VALUE_MATCHED.equals(notification.getType())) {
            return ThresholdEventType.SLA_CLEARED_GENERIC;
        } else {
            throw new IllegalArgumentException(String.format("Unrecognized %s <%s>",
                                                             MonitorNotification.class
                                                                 .getSimpleName(), notification));
        }
    }


    //
    // Overridden methods
    //

    @Override
    public void handleNotification(final Notification notification, final Object handback) {
        // The monitors are subscribed with a null filter, so every notification they emit reaches
        // this method and must be a MonitorNotification.
        final MonitorNotification monitorNotification = (MonitorNotification) notification;
        handlePossibleBreach(notification.getSource(), monitorNotification.getTrigger(),
                             toThresholdEventType(monitorNotification));
    }


    @Override
    public void initialise() throws Exception {
        super.initialise();
        for (final Map.Entry<ObjectName, Monitor> entry : monitored.entrySet()) {
            final ObjectName observedObject = entry.getKey();
            final Monitor monitor = entry.getValue();
            monitor.addObservedObject(observedObject);
            monitor.setObservedAttribute(observedAttribute);
            registerNotification(monitor);
            // The monitor is not registered in the server by this code; preRegister only gives it
            // the platform server, from which start reads the observed attribute.
            monitor.preRegister(ManagementFactory.getPlatformMBeanServer(), null);
            monitor.start();
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        for (final Monitor monitor : monitored.values()) {
            // Each monitor is stopped before its listener is removed; a listener already gone is
            // only logged by unregisterNotification.
            monitor.stop();
            unregisterNotification(monitor);
        }
    }

}
