/*
 * Describes a registered server for the REST layer. It holds the server's identity and link, its
 * agent URL and version, host and Mule details, cluster state, the groups it belongs to, and a
 * two-valued running status.
 */
package com.garletia.mmc.rest.dto;

import java.util.List;

/**
 * A registered Mule server, with its groups and whether it is running.
 */
public class Server
{
    /**
     * Only two states, OK and STOPPED; a status left unset reads as null, not as either of them.
     */
    public enum ServerStatus
    {
        OK, STOPPED
    }

    private String href;
    private String id;
    private String name;
    private String agentUrl;
    private String agentVersion;
    private String hostIp;
    private String version;
    /**
     * The Mule server id and the instance id are strings separate from id; nothing here links
     * them.
     */
    private String muleServerId;
    private String instanceId;
    /**
     * The start time as text; no format is parsed or checked here.
     */
    private String started;
    /**
     * standalone and clustered are separate flags, and no rule here ties them together, so both
     * can be true at once; both default to false.
     */
    private boolean standalone;
    /**
     * The cluster status text is null until set, whatever clustered holds.
     */
    private String clusterStatus;
    private boolean clustered;
    /**
     * Each ServerGroupRef carries a group's name and link. The list is held by reference, so
     * changes made through the getter's result show in this object.
     */
    private List<ServerGroupRef> groups;
    private ServerStatus status;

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

    public String getAgentUrl()
    {
        return agentUrl;
    }

    public void setAgentUrl(String agentUrl)
    {
        this.agentUrl = agentUrl;
    }

    public String getAgentVersion()
    {
        return agentVersion;
    }

    public void setAgentVersion(String agentVersion)
    {
        this.agentVersion = agentVersion;
    }

    public String getHostIp()
    {
        return hostIp;
    }

    public void setHostIp(String hostIp)
    {
        this.hostIp = hostIp;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public String getMuleServerId()
    {
        return muleServerId;
    }

    public void setMuleServerId(String muleServerId)
    {
        this.muleServerId = muleServerId;
    }

    public String getInstanceId()
    {
        return instanceId;
    }

    public void setInstanceId(String instanceId)
    {
        this.instanceId = instanceId;
    }

    public String getStarted()
    {
        return started;
    }

    public void setStarted(String started)
    {
        this.started = started;
    }

    public boolean isStandalone()
    {
        return standalone;
    }

    public void setStandalone(boolean standalone)
    {
        this.standalone = standalone;
    }

    public String getClusterStatus()
    {
        return clusterStatus;
    }

    public void setClusterStatus(String clusterStatus)
    {
        this.clusterStatus = clusterStatus;
    }

    public boolean isClustered()
    {
        return clustered;
    }

    public void setClustered(boolean clustered)
    {
        this.clustered = clustered;
    }

    public List<ServerGroupRef> getGroups()
    {
        return groups;
    }

    public void setGroups(List<ServerGroupRef> groups)
    {
        this.groups = groups;
    }

    public ServerStatus getStatus()
    {
        return status;
    }

    public void setStatus(ServerStatus status)
    {
        this.status = status;
    }
}
