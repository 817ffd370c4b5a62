/*
 * Represents a server group as a serializable bean that can nest sub-groups and report how many
 * servers and clusters it holds. Identity (equals, hashCode) uses the id, while sorting
 * (compareTo) uses the name, case-insensitively. The counts are set from outside and only summed
 * here.
 */
package org.mule.galaxy.ee.common.dto;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;
import java.util.List;

/**
 * A group of servers (and clusters), with its sub-groups and the counts of its members.
 */
public class ServerGroup implements Serializable, BeanModelTag, Comparable<ServerGroup>
{
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    /**
     * Has no default value, so children stays null until set; callers walking the tree must allow
     * for null as well as for an empty list.
     */
    private List<ServerGroup> children;
    private int serverCount;
    private int clusterCount;

    public ServerGroup()
    {
    }

    public ServerGroup(String id, String name)
    {
        this.id = id;
        this.name = name;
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

    public List<ServerGroup> getChildren()
    {
        return children;
    }

    public void setChildren(List<ServerGroup> children)
    {
        this.children = children;
    }

    public int getServerCount()
    {
        return serverCount;
    }

    public void setServerCount(int serverCount)
    {
        this.serverCount = serverCount;
    }

    public void setClusterCount(int clusterCount)
    {
        this.clusterCount = clusterCount;
    }

    /**
     * @return the servers and clusters in the group
     */
    public int getItemCount()
    {
        // Sums the two counts set from outside: 3 servers and 2 clusters give 5.
        return serverCount + clusterCount;
    }

    public boolean isEmpty()
    {
        // True only when both counts are 0, which is also the state of a new group whose counts
        // were never set.
        return getItemCount() == 0;
    }

    public int compareTo(ServerGroup other)
    {
        // Null names sort before any named group, and two null names compare equal; other itself
        // must not be null.
        if (name == null)
        {
            return other.name == null ? 0 : -1;
        }
        // Compares ignoring case, so "Prod" and "prod" give 0. Ordering is not consistent with
        // equals: groups with the same name but different ids compare as 0 yet are not equal.
        return other.name == null ? 1 : name.compareToIgnoreCase(other.name);
    }

    @Override
    public int hashCode()
    {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof ServerGroup))
        {
            return false;
        }
        String otherId = ((ServerGroup) object).id;
        // Equality follows the id only, null ids included; the name and the counts are ignored.
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
