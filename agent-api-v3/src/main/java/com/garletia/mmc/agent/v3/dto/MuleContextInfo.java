/*
 * Snapshot of one Mule context in a serializable bean: build and identity strings, host details,
 * three memory figures and three lifecycle flags. Values are stored exactly as callers set them,
 * with no parsing or validation. Until set, strings are null, numbers 0 and flags false. Because
 * every field is a String or a primitive, default Java serialization covers the whole object.
 */
package com.garletia.mmc.agent.v3.dto;

import java.io.Serializable;

/**
 * Information describing a Mule context: its server, version, build, host and memory,
 * and the version of the agent running in it.
 */
public class MuleContextInfo implements Serializable {
    /**
     * Kept at 1. Altering it stops objects that were serialized under the previous value from
     * being read back.
     */
    private static final long serialVersionUID = 1L;

    private String serverId;
    private String version;
    private String vendor;
    private String buildNumber;
    private String buildDate;
    private String copyright;
    private String license;
    private String hostname;
    private String hostIp;
    private String osVersion;
    private String jdkVersion;
    /**
     * Carried only as a class name string; this class neither loads nor verifies it.
     */
    private String configBuilderClassName;
    private String agentVersion;
    /**
     * A String with no fixed format, so it is neither parsed nor compared as a time here.
     */
    private String startTime;
    /**
     * The memory longs are set independently, and nothing enforces their order or unit. A reader
     * computing used memory as total minus free (for example 1024 minus 256 gives 768) depends on
     * the caller supplying consistent figures.
     */
    private long freeMemory;
    private long maxMemory;
    private long totalMemory;
    /**
     * The initialised and stopped flags are independent, so any combination of the two can be set.
     */
    private boolean initialised;
    private boolean stopped;
    private boolean standalone;

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
    }

    public String getBuildDate() {
        return buildDate;
    }

    public void setBuildDate(String buildDate) {
        this.buildDate = buildDate;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getHostIp() {
        return hostIp;
    }

    public void setHostIp(String hostIp) {
        this.hostIp = hostIp;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getJdkVersion() {
        return jdkVersion;
    }

    public void setJdkVersion(String jdkVersion) {
        this.jdkVersion = jdkVersion;
    }

    public String getConfigBuilderClassName() {
        return configBuilderClassName;
    }

    public void setConfigBuilderClassName(String configBuilderClassName) {
        this.configBuilderClassName = configBuilderClassName;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public long getFreeMemory() {
        return freeMemory;
    }

    public void setFreeMemory(long freeMemory) {
        this.freeMemory = freeMemory;
    }

    public long getMaxMemory() {
        return maxMemory;
    }

    public void setMaxMemory(long maxMemory) {
        this.maxMemory = maxMemory;
    }

    public long getTotalMemory() {
        return totalMemory;
    }

    public void setTotalMemory(long totalMemory) {
        this.totalMemory = totalMemory;
    }

    public boolean isInitialised() {
        return initialised;
    }

    public void setInitialised(boolean initialised) {
        this.initialised = initialised;
    }

    /**
     * Named with get rather than is, which JavaBeans introspection still treats as the boolean
     * property stopped.
     */
    public boolean getStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public boolean isStandalone() {
        return standalone;
    }

    public void setStandalone(boolean standalone) {
        this.standalone = standalone;
    }
}
