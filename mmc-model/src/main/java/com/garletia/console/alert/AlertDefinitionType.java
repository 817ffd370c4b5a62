package com.garletia.console.alert;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

/**
 * A kind of alert: its id (the type stored in alert definitions), its display name, and whether
 * the console itself raises it (console only) instead of a watch deployed to the agent.
 */
public class AlertDefinitionType implements Serializable, BeanModelTag
{
    private static final long serialVersionUID = 1L;

    private String id;

    private String name;

    private boolean consoleOnly;

    /**
     * Leaves id and name null. Such a type equals every other type without an id.
     */
    public AlertDefinitionType()
    {
    }

    /**
     * A type built this way is never console only.
     */
    public AlertDefinitionType(String id, String name)
    {
        this(id, name, false);
    }

    public AlertDefinitionType(String id, String name, boolean consoleOnly)
    {
        this.id = id;
        this.name = name;
        this.consoleOnly = consoleOnly;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public boolean isConsoleOnly()
    {
        return consoleOnly;
    }

    @Override
    public int hashCode()
    {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object)
    {
        // Types are equal by id alone; the name and console-only flag are not compared.
        if (!(object instanceof AlertDefinitionType))
        {
            return false;
        }
        String otherId = ((AlertDefinitionType) object).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
