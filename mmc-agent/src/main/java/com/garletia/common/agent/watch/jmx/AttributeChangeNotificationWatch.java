/*
 * Turns JMX attribute-change notifications for one attribute of one MBean into threshold checks,
 * handing each new value to an internal ComparableAttributeMBeanWatch. initialise builds that
 * delegate, copies this watch's alert handler, alert type, SLA, threshold manager and MBean server
 * into it, initialises it, and only then subscribes this object as a filtered listener on the
 * MBean. handleNotification passes each matching new value to the delegate's checkBreach, and
 * dispose unsubscribes the listener. The delegate exists only after initialise, so initialise must
 * run before any notification arrives.
 */
package com.garletia.common.agent.watch.jmx;

import com.garletia.common.agent.sla.ThresholdSLA;

import javax.management.AttributeChangeNotification;
import javax.management.AttributeChangeNotificationFilter;
import javax.management.Notification;
import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This Watch will listen for {@link AttributeChangeNotification}.
 * 
 */
public class AttributeChangeNotificationWatch extends
    AbstractNotificationMBeanWach<ThresholdSLA> {

    private final Log logger = LogFactory.getLog(getClass());

    private ComparableAttributeMBeanWatch<ThresholdSLA> comparableWatch;

    private ObjectName objectName;
    private String attribute;


    public AttributeChangeNotificationWatch(final ObjectName objectName, final String attribute) {
        this.objectName = objectName;
        this.attribute = attribute;
    }

    @Override
    public void initialise() throws Exception {
        // The delegate is built with a period of -1; in this class it is used only to judge values
        // pushed in by notifications.
        comparableWatch = new ComparableAttributeMBeanWatch<ThresholdSLA>(-1, objectName, attribute);
        comparableWatch.setAlertHandler(getAlertHandler());
        comparableWatch.setAlertType(getAlertType());
        comparableWatch.setSLA(getSLA());
        comparableWatch.setThresholdManager(getThresholdManager());

        comparableWatch.setMBeanServer(getMBeanServer());
        // The delegate validates the object name and checks that the attribute is Comparable, and
        // it reads the comparison sign from the SLA, so a bad configuration throws here before any
        // listener is registered.
        comparableWatch.initialise();

        final AttributeChangeNotificationFilter filter = new AttributeChangeNotificationFilter();
        // Only AttributeChangeNotifications for this attribute name pass the filter.
        filter.enableAttribute(attribute);

        // This object is also passed as the handback, which handleNotification ignores.
        getMBeanServer().addNotificationListener(objectName, this, filter, this);
        super.initialise();
    }

    @Override
    public void dispose() {

        try {
            // A failed removal is only logged at warn level, so super.dispose still runs.
            getMBeanServer().removeNotificationListener(objectName, this);
        } catch (final Exception e) {
            logger.warn(e);
        }
        super.dispose();
    }

    @Override
    public void handleNotification(final Notification notification, final Object handback) {
        // The cast relies on the filter, which passes only AttributeChangeNotification instances.
        final AttributeChangeNotification attrNotification = (AttributeChangeNotification) notification;
        if (attrNotification.getAttributeName().equals(attribute)) {
            comparableWatch.checkBreach(attrNotification.getSource(), attrNotification.getNewValue());
        }
    }
}
