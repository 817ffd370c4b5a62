/*
 * Creates AttributeChangeNotificationWatch instances from the property map of an SLA, wrapping a
 * malformed object name in an unchecked RuntimeException.
 */
package com.garletia.common.agent.watch.jmx;

import com.garletia.common.agent.alert.WatchInfo;
import com.garletia.common.agent.sla.ThresholdSLA;
import com.garletia.common.agent.watch.Watch;
import com.garletia.common.agent.watch.WatchBuilder;

import java.util.Map;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Watch builder for Notification watches.
 */
public class AttributeChangeNotificationWatchBuilder implements WatchBuilder<ThresholdSLA> {

    @Override
    public Watch<ThresholdSLA> newWatch(final WatchInfo<ThresholdSLA> dto) {
        try {
            final Map<String, String> properties = dto.getSLA().getProperties();
            final AttributeChangeNotificationWatch w = configureWatch(properties);
            // The SLA is set before the watch is returned because
            // AttributeChangeNotificationWatch.initialise copies it into its delegate.
            w.setSLA(dto.getSLA());
            return w;
        } catch (final MalformedObjectNameException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Reads the object name and the attribute from the SLA properties; a malformed name throws
     * MalformedObjectNameException, and a missing name makes the ObjectName constructor throw
     * NullPointerException.
     */
    protected AttributeChangeNotificationWatch configureWatch(final Map<String, String> properties) throws MalformedObjectNameException {
        final ObjectName name = new ObjectName(properties.get(""));
        final String attribute = properties
                .get("");
        return new AttributeChangeNotificationWatch(name, attribute);
    }
}
