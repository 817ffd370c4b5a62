/*
 * Holds runtime and operating system figures of a JVM: OS name and version, VM vendor, start time
 * and uptime, process CPU time, and committed virtual, physical and swap memory sizes. It computes
 * nothing; RuntimeInfoAccessorBean fills it with values copied unchanged from the MXBeans.
 */
package com.garletia.common.agent.system;

import java.io.Serializable;

/**
 * Runtime and operating system figures of the agent's JVM, as read from its
 * runtime and operating system MXBeans.
 */
public class RuntimeInformation implements Serializable {
    private static final long serialVersionUID = 1L;

    private String osName;
    private String osVersion;
    private String vmVendor;
    /**
     * When filled from RuntimeMXBean, start time is milliseconds since the epoch and uptime is
     * milliseconds since that start.
     */
    private long startTime;
    private long uptime;
    /**
     * Nanoseconds when filled from the com.sun operating system bean, which reports -1 where it
     * can't measure. The field stays 0 when that bean isn't available.
     */
    private long processCpuTime;
    /**
     * This field and the four after it are byte counts when filled from the same bean, and stay 0
     * when it isn't available.
     */
    private long committedVirtualMemorySize;
    private long totalPhysicalMemorySize;
    /**
     * A reading taken once, when the object is filled; it isn't refreshed later.
     */
    private long freePhysicalMemorySize;
    private long totalSwapSpaceSize;
    private long freeSwapSpaceSize;

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getVmVendor() {
        return vmVendor;
    }

    public void setVmVendor(String vmVendor) {
        this.vmVendor = vmVendor;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getUptime() {
        return uptime;
    }

    public void setUptime(long uptime) {
        this.uptime = uptime;
    }

    public long getProcessCpuTime() {
        return processCpuTime;
    }

    public void setProcessCpuTime(long processCpuTime) {
        this.processCpuTime = processCpuTime;
    }

    public long getCommittedVirtualMemorySize() {
        return committedVirtualMemorySize;
    }

    public void setCommittedVirtualMemorySize(long committedVirtualMemorySize) {
        this.committedVirtualMemorySize = committedVirtualMemorySize;
    }

    public long getTotalPhysicalMemorySize() {
        return totalPhysicalMemorySize;
    }

    public void setTotalPhysicalMemorySize(long totalPhysicalMemorySize) {
        this.totalPhysicalMemorySize = totalPhysicalMemorySize;
    }

    public long getFreePhysicalMemorySize() {
        return freePhysicalMemorySize;
    }

    public void setFreePhysicalMemorySize(long freePhysicalMemorySize) {
        this.freePhysicalMemorySize = freePhysicalMemorySize;
    }

    public long getTotalSwapSpaceSize() {
        return totalSwapSpaceSize;
    }

    public void setTotalSwapSpaceSize(long totalSwapSpaceSize) {
        this.totalSwapSpaceSize = totalSwapSpaceSize;
    }

    public long getFreeSwapSpaceSize() {
        return freeSwapSpaceSize;
    }

    public void setFreeSwapSpaceSize(long freeSwapSpaceSize) {
        this.freeSwapSpaceSize = freeSwapSpaceSize;
    }
}
