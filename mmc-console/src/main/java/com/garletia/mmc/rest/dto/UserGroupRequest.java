/*
 * Carries the name, description and permission ids for a new user group.
 */
package com.garletia.mmc.rest.dto;

import com.garletia.mmc.rest.RestRequest;

import java.util.List;

/**
 * Body of a request creating a user group with the given permissions (by id).
 */
public class UserGroupRequest extends RestRequest
{
    private String name;
    /**
     * May be left null; nothing here requires it.
     */
    private String description;
    /**
     * Ids, not permission names. The list is null when the body leaves it out, and nothing here
     * removes duplicates.
     */
    private List<String> permissions;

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
