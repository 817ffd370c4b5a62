/*
 * Carries the new cluster's name, a version string, the list of node ids and whether multicast is
 * used.
 */
package com.garletia.mmc.rest.dto;

import com.garletia.mmc.rest.RestRequest;

import java.util.List;

/**
 * Body of a request creating a cluster of registered servers.
 */
public class NewClusterRequest extends RestRequest
{
    private String name;
    private String version;
    /**
     * Null when the body omits it; nothing here checks for an empty list or duplicate ids.
     */
    private List<String> nodes;
    /**
     * Defaults to false when the body leaves it out.
     */
    private boolean multicast;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public List<String> getNodes()
    {
        return nodes;
    }

    public void setNodes(List<String> nodes)
    {
        this.nodes = nodes;
    }

    public boolean isMulticast()
    {
        return multicast;
    }

    public void setMulticast(boolean multicast)
    {
        this.multicast = multicast;
    }
}
