/*
 * Holds what the console knows about one application deployed on a server: its name, lifecycle
 * status, owning server by id and name, encoding, domain, config resources, descriptor properties
 * and whether redeployment is on. It is a mutable bean with no logic, and ClusterApplication
 * builds on it by copying each field from a node's instance through these setters. The getters
 * hand back the stored array and map themselves, so changes made through them reach this object.
 */
package com.garletia.mmc;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.Map;

/**
 * An application deployed on a Mule server, with its lifecycle status and descriptor properties.
 */
public class Application implements Serializable, BeanModelTag
{
    private static final long serialVersionUID = 1L;

    /**
     * Lifecycle states of an application; implementing IsSerializable lets GWT RPC carry the enum
     * to the browser client.
     */
    public static enum Status implements Serializable, IsSerializable {INITIALISED, STARTED, STOPPED, DISPOSED}

    private String name;
    private Status status;
    private String serverId;
    private String serverName;
    private String encoding;
    private String domain;
    /**
     * Names of the application's configuration files, stored as the array passed in; null until
     * set.
     */
    private String[] configResources;
    private Map<String, String> appProperties;
    /**
     * False until set; with only the implicit constructor, every other field starts null.
     */
    private boolean redeploymentEnabled;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Status getStatus()
    {
        return status;
    }

    public void setStatus(Status status)
    {
        this.status = status;
    }

    public String getServerId()
    {
        return serverId;
    }

    public void setServerId(String serverId)
    {
        this.serverId = serverId;
    }

    public String getServerName()
    {
        return serverName;
    }

    public void setServerName(String serverName)
    {
        this.serverName = serverName;
    }

    public String getEncoding()
    {
        return encoding;
    }

    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    public String getDomain()
    {
        return domain;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public String[] getConfigResources()
    {
        return configResources;
    }

    public void setConfigResources(String[] configResources)
    {
        this.configResources = configResources;
    }

    public Map<String, String> getAppProperties()
    {
        return appProperties;
    }

    public void setAppProperties(Map<String, String> appProperties)
    {
        this.appProperties = appProperties;
    }

    public boolean isRedeploymentEnabled()
    {
        return redeploymentEnabled;
    }

    public void setRedeploymentEnabled(boolean redeploymentEnabled)
    {
        this.redeploymentEnabled = redeploymentEnabled;
    }
}
