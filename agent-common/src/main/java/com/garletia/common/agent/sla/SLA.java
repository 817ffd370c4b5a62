/*
 * Holds one SLA as a serializable record: an id, a description, the id of the watch that checks
 * it, a Severity, and string properties for that watch's settings. The properties map starts
 * empty, so setProperty works on a new instance, but setProperties replaces the map with the
 * caller's own.
 */
package com.garletia.common.agent.sla;

import com.garletia.common.agent.alert.Severity;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A service level agreement watched by the agent: what is watched, how severe its breach is,
 * and the settings of the watch that checks it.
 */
public class SLA implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String description;
    private String watchId;
    private Severity severity;
    /**
     * Created here so that a new SLA starts with an empty, mutable map.
     */
    private Map<String, String> properties = new HashMap<String, String>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getWatchId() {
        return watchId;
    }

    public void setWatchId(String watchId) {
        this.watchId = watchId;
    }

    public Severity getSeverity() {
        return severity;
    }

    public void setSeverity(Severity severity) {
        this.severity = severity;
    }

    /**
     * Returns the held map itself, so a caller's edits change this SLA.
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * The map is stored, not copied; a null map makes a later setProperty throw
     * NullPointerException.
     */
    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    /**
     * Puts into whichever map is held now; an existing key gets the new value, as Map.put does.
     */
    public void setProperty(String key, String value) {
        properties.put(key, value);
    }
}
