/*
 * Bean for one alert destination: an id, a name, a type and a string property map. addProperty and
 * getProperty work even after setProperties has stored null. No equals or hashCode is defined, so
 * two instances match only if they are the same object.
 */
package com.garletia.console.alert;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.mule.galaxy.ee.common.dto.Bean;

/**
 * Where alert notifications go: an SMTP server or an SNMP manager, described by properties such as
 * "server" and "port" (e-mail) or "targetAddress" and "version" (SNMP).
 */
public class AlertDestination implements Serializable, BeanModelTag, Bean
{
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private AlertDestinationType type;
    /**
     * Starts empty, so getProperties gives null only after setProperties(null).
     */
    private Map<String, String> properties = new HashMap<String, String>();

    public AlertDestination()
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

    public AlertDestinationType getType()
    {
        return type;
    }

    public void setType(AlertDestinationType type)
    {
        this.type = type;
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
     * Creates the map on demand; a repeated key replaces the earlier value.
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
