package org.mule.galaxy.ee.common.dto;

import java.io.Serializable;
import java.util.List;

import org.mule.galaxy.web.rpc.WPermission;

/**
 * The server groups and the console permissions, from which a new user group's permission grants are built.
 */
public class ServerGroupsAndPermissions implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Both lists are null until set; GWT RPC needs the no-argument constructor, which leaves them
     * so.
     */
    private List<ServerGroup> serverGroups;
    private List<WPermission> permissions;

    public ServerGroupsAndPermissions()
    {
    }

    public List<ServerGroup> getServerGroups()
    {
        return serverGroups;
    }

    public void setServerGroups(List<ServerGroup> serverGroups)
    {
        this.serverGroups = serverGroups;
    }

    public List<WPermission> getPermissions()
    {
        return permissions;
    }

    public void setPermissions(List<WPermission> permissions)
    {
        this.permissions = permissions;
    }
}
