package com.garletia.mmc;

/**
 * A flow (or service) that a user marked as a favourite on a server or cluster; stored by the
 * service favourite DAO, one object per user, server and flow.
 */
public class ServiceFavorite
{
    private String id;
    private String userId;
    private String serverId;
    /**
     * Set when the favourite was marked on a cluster rather than a single server.
     */
    private boolean cluster;
    /**
     * Together with userId and serverId, these names identify the favourite flow.
     */
    private String applicationName;
    private String serviceName;
    private String type;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public String getServerId()
    {
        return serverId;
    }

    public void setServerId(String serverId)
    {
        this.serverId = serverId;
    }

    public boolean isCluster()
    {
        return cluster;
    }

    public void setCluster(boolean cluster)
    {
        this.cluster = cluster;
    }

    public String getApplicationName()
    {
        return applicationName;
    }

    public void setApplicationName(String applicationName)
    {
        this.applicationName = applicationName;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public void setServiceName(String serviceName)
    {
        this.serviceName = serviceName;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }
}
