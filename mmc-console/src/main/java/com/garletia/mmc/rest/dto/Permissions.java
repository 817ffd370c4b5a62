package com.garletia.mmc.rest.dto;

import java.util.Set;

/**
 * A set of permission names or ids.
 */
public class Permissions
{
    /**
     * A Set, so a name sent twice is kept once.
     */
    private Set<String> permissions;

    public Set<String> getPermissions()
    {
        return permissions;
    }

    public void setPermissions(Set<String> permissions)
    {
        this.permissions = permissions;
    }
}
