/*
 * Describes a user group for the REST layer: its link, id, name, description and the ids of its
 * granted permissions.
 */
package com.garletia.mmc.rest.dto;

import java.util.List;

/**
 * A user group and the ids of the permissions granted to it.
 */
public class UserGroup
{
    /**
     * href and id are set independently; nothing here derives one from the other.
     */
    private String href;
    private String id;
    private String name;
    private String description;
    /**
     * Permission ids as plain strings. The list is held by reference, so edits through the
     * getter's result change this object.
     */
    private List<String> permissions;

    public String getHref()
    {
        return href;
    }

    public void setHref(String href)
    {
        this.href = href;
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

    public List<String> getPermissions()
    {
        return permissions;
    }

    public void setPermissions(List<String> permissions)
    {
        this.permissions = permissions;
    }
}
