/*
 * Carries one cluster application's name, its Application.Status and the nodes running it, as a
 * plain bean.
 */
package com.garletia.mmc.rest.dto;

import com.garletia.mmc.Application;

/**
 * An application deployed on a cluster: its status and the nodes that run it.
 */
public class ClusterApplication
{
    private String name;
    private Application.Status status;
    /**
     * Held as text rather than a count or a list, so callers write and read it in whatever form it
     * was given.
     */
    private String nodesRunning;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Application.Status getStatus()
    {
        return status;
    }

    public void setStatus(Application.Status status)
    {
        this.status = status;
    }

    public String getNodesRunning()
    {
        return nodesRunning;
    }

    public void setNodesRunning(String nodesRunning)
    {
        this.nodesRunning = nodesRunning;
    }
}
