/*
 * Describes one deployed application in a serializable bean: its name, lifecycle status, encoding,
 * domain, configuration resources, descriptor properties and redeployment flag. The accessors pass
 * references through, so the array and the map are shared with whoever set them rather than
 * copied.
 */
package com.garletia.mmc.agent.v3.dto;

import java.io.Serializable;
import java.util.Map;

/**
 * An application deployed in a Mule server, with its status and the properties of
 * its descriptor.
 */
public class ApplicationInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * Null until set; the Status enum below lists the four phases a value can take.
     */
    private Status status;
    private String encoding;
    private String domain;
    /**
     * The getter returns the same array that was set, so a caller writing into it changes this
     * object too.
     */
    private String[] configResources;
    private Map<String, String> appProperties;
    /**
     * False by default, so redeployment reads as disabled until the flag is set.
     */
    private boolean redeploymentEnabled;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String[] getConfigResources() {
        return configResources;
    }

    public void setConfigResources(String[] configResources) {
        this.configResources = configResources;
    }

    public Map<String, String> getAppProperties() {
        return appProperties;
    }

    public void setAppProperties(Map<String, String> appProperties) {
        this.appProperties = appProperties;
    }

    public boolean isRedeploymentEnabled() {
        return redeploymentEnabled;
    }

    public void setRedeploymentEnabled(boolean redeploymentEnabled) {
        this.redeploymentEnabled = redeploymentEnabled;
    }

    /**
     * The lifecycle phase an application's Mule context is in.
     */
    public static enum Status {
        /**
         * Enum values serialize by name. Adding or reordering phases keeps old objects readable,
         * while renaming one breaks them.
         */
        INITIALISED, STARTED, STOPPED, DISPOSED
    }
}
