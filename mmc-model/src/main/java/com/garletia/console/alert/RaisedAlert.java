package com.garletia.console.alert;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An alert raised by an agent's watch or by the console itself: what was raised (name and type of its
 * definition, severity, description), when, from what source on which server, and type-specific details as
 * properties (e.g. "log.line", "threshold.actual.value", "url.actualStatus").
 */
public class RaisedAlert implements Serializable, BeanModelTag
{
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String description;
    private String type;
    private AlertSeverity severity;
    private long timestamp;
    private String source;
    private String serverId;
    private String serverName;
    private boolean read;
    /**
     * Starts as an empty map, but setProperties may store null here. That is why setProperty and
     * getProperty both check for null.
     */
    private Map<String, String> properties = new HashMap<String, String>();

    public RaisedAlert()
    {
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * @return the name of the alert definition that raised the alert
     */
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * @return the id of the alert definition type
     */
    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public AlertSeverity getSeverity()
    {
        return severity;
    }

    public void setSeverity(AlertSeverity severity)
    {
        this.severity = severity;
    }

    /**
     * @return when the alert was raised, in milliseconds since the epoch
     */
    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    /**
     * @return what the alert is about: a flow, a log file, a URL, a server name
     */
    public String getSource()
    {
        return source;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    public String getServerId()
    {
        return serverId;
    }

    public void setServerId(String serverId)
    {
        this.serverId = serverId;
    }

    public String getServerName()
    {
        return serverName;
    }

    public void setServerName(String serverName)
    {
        this.serverName = serverName;
    }

    public boolean isRead()
    {
        return read;
    }

    public void setRead(boolean read)
    {
        this.read = read;
    }

    public Map<String, String> getProperties()
    {
        return properties;
    }

    public void setProperties(Map<String, String> properties)
    {
        this.properties = properties;
    }

    public void setProperty(String key, String value)
    {
        // Recreates the map after setProperties(null), so adding a property never fails for lack
        // of a map.
        if (properties == null)
        {
            properties = new HashMap<String, String>();
        }
        properties.put(key, value);
    }

    public String getProperty(String key)
    {
        // Returns null both for a missing key and when no map is set, so callers cannot tell the
        // two apart.
        return properties == null ? null : properties.get(key);
    }

    /**
     * @return one line telling the alert: its severity, name and source, and its description if any,
     *         e.g. "Critical alert Low memory on Mule-1: Heap is 95% used"
     */
    public String getSummary()
    {
        // Example: severity WARNING, name "Disk", null source and empty description give "Warning
        // alert Disk".
        StringBuilder summary = new StringBuilder();
        if (severity != null)
        {
            summary.append(severity.getName()).append(" alert ");
        }
        else
        {
            // Without a severity the line starts with "Alert " instead, e.g. "Alert Disk on
            // Mule-1".
            summary.append("Alert ");
        }
        summary.append(name);
        // An empty source or description is left out just like a null one, so no bare " on " or ":
        // " is appended.
        if (source != null && source.length() > 0)
        {
            summary.append(" on ").append(source);
        }
        if (description != null && description.length() > 0)
        {
            summary.append(": ").append(description);
        }
        return summary.toString();
    }

    @Override
    public String toString()
    {
        return getSummary();
    }
}
