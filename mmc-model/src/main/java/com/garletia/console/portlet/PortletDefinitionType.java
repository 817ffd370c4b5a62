/*
 * Describes one kind of dashboard portlet as an id and a display name set only by the constructor.
 * Two types are equal exactly when their ids are equal, whatever their names, so they can serve as
 * keys in hash-based sets and maps.
 */
package com.garletia.console.portlet;

import java.io.Serializable;

/**
 * A kind of dashboard portlet: its id and the name shown in the dashboard menu.
 */
public class PortletDefinitionType implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String id;

    private String name;

    public PortletDefinitionType()
    {
    }

    public PortletDefinitionType(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public int hashCode()
    {
        // Hashes only the id, matching equals; a null id hashes to 0, and two types with null ids
        // are equal.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof PortletDefinitionType))
        {
            return false;
        }
        String otherId = ((PortletDefinitionType) object).id;
        return id == null ? otherId == null : id.equals(otherId);
    }
}
