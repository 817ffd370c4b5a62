/*
 * Bean for one notification rule: the destination it uses, held as a string with a separate
 * destination type, four filter lists and a property map. The filter lists start null, so a fresh
 * notification returns null from their getters rather than empty lists. The property helpers
 * create the map on demand. No equals or hashCode is defined, so two instances match only if they
 * are the same object.
 */
package com.garletia.console.alert;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.dto.Bean;

/**
 * Sends the raised alerts that pass its filters (alert names, alert type names, server names, severity
 * names; an empty filter lets every alert pass) to an alert destination, named by its name. Its properties
 * say what is sent: "to", "from", "subject", "body" for e-mail, "value" for SNMP.
 */
public class AlertNotification implements Serializable, BeanModelTag, Bean
{
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String destination;
    /**
     * Stored apart from destination; nothing here checks that it matches the type of the named
     * destination.
     */
    private AlertDestinationType destinationType;
    /**
     * This list and the three below stay null until set.
     */
    private List<String> alertNames;
    private List<String> alertTypes;
    private List<String> servers;
    /**
     * Holds severity names as strings, such as "Critical" from AlertSeverity.getName(), not
     * AlertSeverity values.
     */
    private List<String> severities;
    /**
     * Starts empty, so getProperties gives null only after setProperties(null).
     */
    private Map<String, String> properties = new HashMap<String, String>();

    public AlertNotification()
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

    /**
     * @return the name of the alert destination
     */
    public String getDestination()
    {
        return destination;
    }

    public void setDestination(String destination)
    {
        this.destination = destination;
    }

    public AlertDestinationType getDestinationType()
    {
        return destinationType;
    }

    public void setDestinationType(AlertDestinationType destinationType)
    {
        this.destinationType = destinationType;
    }

    public List<String> getAlertNames()
    {
        return alertNames;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show here.
     */
    public void setAlertNames(List<String> alertNames)
    {
        this.alertNames = alertNames;
    }

    public List<String> getAlertTypes()
    {
        return alertTypes;
    }

    public void setAlertTypes(List<String> alertTypes)
    {
        this.alertTypes = alertTypes;
    }

    public List<String> getServers()
    {
        return servers;
    }

    public void setServers(List<String> servers)
    {
        this.servers = servers;
    }

    public List<String> getSeverities()
    {
        return severities;
    }

    public void setSeverities(List<String> severities)
    {
        this.severities = severities;
    }

    public Map<String, String> getProperties()
    {
        return properties;
    }

    public void setProperties(Map<String, String> properties)
    {
        this.properties = properties;
    }

    /**
     * Creates the map if setProperties stored null; a repeated key replaces the earlier value.
     */
    public void addProperty(String key, String value)
    {
        if (properties == null)
        {
            properties = new HashMap<String, String>();
        }
        properties.put(key, value);
    }

    /**
     * Gives null both when the map is null and when the key is absent.
     */
    public String getProperty(String key)
    {
        return properties == null ? null : properties.get(key);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
