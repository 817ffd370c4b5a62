/*
 * Carries one recorded event: its name, type, time, message id, server id and name, and flow name,
 * plus a map of string properties. Values are set only through the constructors and read through
 * getters, and toString shows just the name.
 */
package com.garletia.mmc;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Event implements BeanModelTag, Serializable
{

    private static final long serialVersionUID = 1L;

    private String name;

    private String type;

    private Date timestamp;

    private String messageId;

    private String serverId;

    private String serverName;

    private String flowName;

    private Map<String, String> properties;

    public Event()
    {
        // Delegates with every field null and an empty map, so getProperties never returns null
        // for a default-built event.
        this(null, null, null, null, null, null, null, new HashMap<String, String>());
    }

    public Event(String name, String type, Date timestamp, String messageId, String serverId, String serverName,
            String flowName, Map<String, String> properties)
    {
        super();
        this.name = name;
        this.type = type;
        this.timestamp = timestamp;
        this.messageId = messageId;
        this.serverId = serverId;
        this.serverName = serverName;
        this.flowName = flowName;
        // The map is copied into a new HashMap, so later changes to the caller's map don't reach
        // this event; a null map makes this copy throw NullPointerException.
        this.properties = new HashMap<String, String>(properties);
    }

    public final String getName()
    {
        return name;
    }

    public final String getType()
    {
        return type;
    }

    public final Date getTimestamp()
    {
        return timestamp;
    }

    public final String getMessageId()
    {
        return messageId;
    }

    public String getServerId()
    {
        return serverId;
    }

    public String getServerName()
    {
        return serverName;
    }
    

    public String getFlowName()
    {
        return flowName;
    }

    public final Map<String, String> getProperties()
    {
        return properties;
    }

    @Override
    public String toString()
    {
        return getName();
    }

}
