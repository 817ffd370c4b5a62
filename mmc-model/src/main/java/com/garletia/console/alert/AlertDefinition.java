package com.garletia.console.alert;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination.DestinationType;

/**
 * An alert a user defines: its type (the id of an AlertDefinitionType), the severity of the alerts it raises,
 * the servers, groups and clusters it watches, and the settings of its type as properties
 * (e.g. "period.ms", "usage.ratio.percent", "url"). Only active definitions are deployed.
 */
public class AlertDefinition implements Serializable, BeanModelTag
{
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String description;
    private String type;
    private AlertSeverity severity;
    private boolean active;
    private boolean fireOnce;
    /**
     * Starts as an empty map so that setProperty works at once. setProperties may still put null
     * here.
     */
    private Map<String, String> properties = new HashMap<String, String>();
    private List<ServerTypeDestination> serverTypeDestinations = new ArrayList<ServerTypeDestination>();

    public AlertDefinition()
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

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    /**
     * @return true when the alert is raised once only while its condition lasts
     */
    public boolean isFireOnce()
    {
        return fireOnce;
    }

    public void setFireOnce(boolean fireOnce)
    {
        this.fireOnce = fireOnce;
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
        // setProperties may have set the map to null; the first put then creates a new one.
        if (properties == null)
        {
            properties = new HashMap<String, String>();
        }
        properties.put(key, value);
    }

    /**
     * @return the servers, server groups and clusters the definition applies to
     */
    public List<ServerTypeDestination> getServerTypeDestinations()
    {
        return serverTypeDestinations;
    }

    public void setServerTypeDestinations(List<ServerTypeDestination> serverTypeDestinations)
    {
        this.serverTypeDestinations = serverTypeDestinations;
    }

    /**
     * @return the ids of the servers the definition names itself (not those of its groups and clusters)
     */
    public List<String> getServerIds()
    {
        return getIds(DestinationType.SERVER);
    }

    public List<String> getServerGroupIds()
    {
        return getIds(DestinationType.GROUP);
    }

    public List<String> getServerClusterIds()
    {
        return getIds(DestinationType.CLUSTER);
    }

    /**
     * A null list or null entries are skipped. The result is always a new list, empty when nothing
     * matches, and changing it does not change the definition.
     */
    private List<String> getIds(DestinationType destinationType)
    {
        List<String> ids = new ArrayList<String>();
        if (serverTypeDestinations != null)
        {
            for (ServerTypeDestination destination : serverTypeDestinations)
            {
                if (destination != null && destination.getDestinationType() == destinationType)
                {
                    ids.add(destination.getId());
                }
            }
        }
        return ids;
    }

    @Override
    public int hashCode()
    {
        // Only the id counts, so the hash stays consistent with equals. Changing the id of a
        // definition held in a hash set or map loses it there.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object)
    {
        // Definitions are equal by id alone, whatever their name or settings. Two definitions
        // without an id are equal.
        if (!(object instanceof AlertDefinition))
        {
            return false;
        }
        String otherId = ((AlertDefinition) object).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public String toString()
    {
        // Gives the name for display; it is null until a name is set.
        return name;
    }
}
