/*
 * Tracking event built on EventObject that carries a name, type, timestamp, message id, flow name
 * and a string property map. Flags such as disabled, and exception details, stack trace and type,
 * are kept as entries in that map under DefaultProperties names rather than as fields.
 * getProperties hands out a read-only view, while the setters write straight into the held map.
 * equals and hashCode both use source, name, type, timestamp and properties, so they stay
 * consistent with each other.
 */
package com.garletia.mmc.agent.v3.tracking.event;

import java.util.Calendar;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Event extends EventObject {

    private static int HASH_INITIAL_VALUE = 17;
    private static int HASH_SEED = 37;
    private static String NEW_LINE = System.getProperty("line.separator");

    private static final long serialVersionUID = 1L;

    private final String name;

    private final Type type;

    private final Calendar timestamp;

    private final String messageId;

    private final String flowName;

    protected final Map<String, String> properties;

    public Event(Object source, String name, Type type, Calendar timestamp, String messageId, String flowName) {
        // The default map is an empty, mutable HashMap, so the setters can add entries to it.
        this(source, name, type, timestamp, messageId, flowName, new HashMap<String, String>(0));
    }

    public Event(Object source, String name, Type type, Calendar timestamp, String messageId, String flowName,
            Map<String, String> properties) {
        // EventObject rejects a null source with IllegalArgumentException, so every event needs a
        // source.
        super(source);
        this.name = name;
        this.type = type;
        this.timestamp = timestamp;
        this.messageId = messageId;
        this.flowName = flowName;
        // The map is stored as given, not copied, so setters write into the caller's map and it
        // must accept put.
        this.properties = properties;
    }

    public final String getName() {
        return this.name;
    }

    public final Type getType() {
        return this.type;
    }

    public final Calendar getTimestamp() {
        return this.timestamp;
    }

    public final String getMessageId() {
        return this.messageId;
    }

    public final boolean isDisabled() {
        // Only the presence of the key matters; setDisabled stores "true", but any value would
        // count as disabled.
        return getProperties().containsKey(DefaultProperties.DISABLED.name());
    }

    public final void setDisabled() {
        this.properties.put(DefaultProperties.DISABLED.name(), "true");
    }

    public final String getFlowName() {
        return this.flowName;
    }

    public final void setExceptionDetails(String exceptionDetails) {
        this.properties.put(DefaultProperties.EXCEPTION_DETAILS.name(), exceptionDetails);
    }

    public final Map<String, String> getProperties() {
        // The view is read-only but live, so entries added later by the setters show up in it.
        return Collections.unmodifiableMap(this.properties);
    }

    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("Event Name: ").append(this.name).append("| Event Type: ").append(this.type.name())
                .append("| Timestamp in millis: ").append(this.timestamp.getTimeInMillis());

        // The map is null only when the seven-argument constructor was given null.
        if (this.properties == null) {
            stringBuilder.append("| No Properties");
        } else {
            // For a map holding K=V, this appends "Key: K| Value: V|| " after the header.
            stringBuilder.append(NEW_LINE).append("||| Properties: ").append(getProperties(this.properties));
        }

        return stringBuilder.toString();
    }

    private StringBuilder getProperties(Map<String, String> map) {
        StringBuilder stringBuilder = new StringBuilder();
        Set<Map.Entry<String, String>> entrySet = map.entrySet();
        // An empty map prints "No key-value pairs detected" instead of an empty string.
        if (!entrySet.isEmpty()) {
            for (Map.Entry<String, String> entry : entrySet) {
                stringBuilder.append("Key: ").append(entry.getKey()).append("| Value: ").append(entry.getValue())
                        .append("|| ");
            }
            return stringBuilder;
        }
        stringBuilder.append("No key-value pairs detected");
        return stringBuilder;
    }

    /**
     * Determines if this Event is equal to the object.
     * 
     * @return true if equal, false otherwise
     */
    public boolean equals(Object candidate) {
        if (!(candidate instanceof Event)) {
            return false;
        }

        Event candidateEvent = (Event) candidate;
        // messageId and flowName are not compared, so two events that differ only in those fields
        // are equal.
        if (isEqual(source, candidateEvent.source) && isEqual(name, candidateEvent.name)
                && isEqual(type, candidateEvent.type) && isEqual(timestamp, candidateEvent.timestamp)
                && isEqual(properties, candidateEvent.properties)) {
            return true;
        }

        return false;
    }

    /*
     * Generic equality check.
     */
    private <T> boolean isEqual(T fieldOne, T fieldTwo) {
        // Two null fields count as equal; a null field never equals a non-null one.
        if (fieldOne == null) {
            return fieldTwo == null;
        } else {
            return fieldOne.equals(fieldTwo);
        }
    }

    /**
     * @return the hashcode for this event.
     */
    public int hashCode() {
        int result = HASH_INITIAL_VALUE;

        // The same five fields as equals are mixed in, so equal events get equal hashes; with one
        // field hash h the result would be 37*17+h = 629+h, and int overflow simply wraps.
        result = HASH_SEED * result + source.hashCode();
        result = HASH_SEED * result + name.hashCode();
        result = HASH_SEED * result + type.hashCode();
        result = HASH_SEED * result + timestamp.hashCode();
        result = HASH_SEED * result + properties.hashCode();

        return result;
    }

    public void setExceptionStackTrace(String stackTrace) {
        // Stored under the EXCEPTION_STACK_TRACE key, replacing any earlier value.
        this.properties.put(DefaultProperties.EXCEPTION_STACK_TRACE.name(), stackTrace);

    }

    public void setExceptionType(String name) {
        // Stored under the EXCEPTION_TYPE key, replacing any earlier value.
        this.properties.put(DefaultProperties.EXCEPTION_TYPE.name(), name);
    }
}
