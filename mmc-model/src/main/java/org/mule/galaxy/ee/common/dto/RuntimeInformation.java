/*
 * Carries a snapshot of a server's runtime, memory, swap, CPU and operating system figures as a
 * plain serializable bean for the console. Nothing is computed or checked here; each value is
 * stored exactly as set and read back unchanged.
 */
package org.mule.galaxy.ee.common.dto;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

/**
 * Runtime, memory and operating system information of a server, as shown by the console.
 */
public class RuntimeInformation implements Serializable, BeanModelTag
{
    private static final long serialVersionUID = 1L;

    /**
     * Numeric fields default to 0 until set, so a 0 read back cannot be told apart from a figure
     * that was never filled in.
     */
    private long freeMemory;
    /**
     * No relation between the memory figures is enforced: free, total and max are stored
     * independently, so a free value above the total is accepted as given.
     */
    private long maxMemory;
    private long totalMemory;
    /**
     * The operating system memory figures below follow the same rule as the runtime memory ones:
     * each is stored independently, with no check against the others.
     */
    private long committedVirtualMemorySize;
    private long freePhysicalMemorySize;
    private long totalPhysicalMemorySize;
    private long freeSwapSpaceSize;
    private long totalSwapSpaceSize;
    /**
     * The class attaches no unit to this value; readers must use the unit chosen by whoever fills
     * it.
     */
    private long processCpuTime;
    /**
     * String fields default to null when the server reported none, so display code must allow for
     * null.
     */
    private String osName;
    private String osVersion;
    private String vmVendor;
    /**
     * startTime and uptime are separate fields; neither is derived from the other here, so they
     * may disagree if set from different moments.
     */
    private long startTime;
    private long uptime;

    public long getFreeMemory()
    {
        return freeMemory;
    }

    public void setFreeMemory(long freeMemory)
    {
        this.freeMemory = freeMemory;
    }

    public long getMaxMemory()
    {
        return maxMemory;
    }

    public void setMaxMemory(long maxMemory)
    {
        this.maxMemory = maxMemory;
    }

    public long getTotalMemory()
    {
        return totalMemory;
    }

    public void setTotalMemory(long totalMemory)
    {
        this.totalMemory = totalMemory;
    }

    public long getCommittedVirtualMemorySize()
    {
        return committedVirtualMemorySize;
    }

    public void setCommittedVirtualMemorySize(long committedVirtualMemorySize)
    {
        this.committedVirtualMemorySize = committedVirtualMemorySize;
    }

    public long getFreePhysicalMemorySize()
    {
        return freePhysicalMemorySize;
    }

    public void setFreePhysicalMemorySize(long freePhysicalMemorySize)
    {
        this.freePhysicalMemorySize = freePhysicalMemorySize;
    }

    public long getTotalPhysicalMemorySize()
    {
        return totalPhysicalMemorySize;
    }

    public void setTotalPhysicalMemorySize(long totalPhysicalMemorySize)
    {
        this.totalPhysicalMemorySize = totalPhysicalMemorySize;
    }

    public long getFreeSwapSpaceSize()
    {
        return freeSwapSpaceSize;
    }

    public void setFreeSwapSpaceSize(long freeSwapSpaceSize)
    {
        this.freeSwapSpaceSize = freeSwapSpaceSize;
    }

    public long getTotalSwapSpaceSize()
    {
        return totalSwapSpaceSize;
    }

    public void setTotalSwapSpaceSize(long totalSwapSpaceSize)
    {
        this.totalSwapSpaceSize = totalSwapSpaceSize;
    }

    public long getProcessCpuTime()
    {
        return processCpuTime;
    }

    public void setProcessCpuTime(long processCpuTime)
    {
        this.processCpuTime = processCpuTime;
    }

    public String getOsName()
    {
        return osName;
    }

    public void setOsName(String osName)
    {
        this.osName = osName;
    }

    public String getOsVersion()
    {
        return osVersion;
    }

    public void setOsVersion(String osVersion)
    {
        this.osVersion = osVersion;
    }

    public String getVmVendor()
    {
        return vmVendor;
    }

    public void setVmVendor(String vmVendor)
    {
        this.vmVendor = vmVendor;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public long getUptime()
    {
        return uptime;
    }

    public void setUptime(long uptime)
    {
        this.uptime = uptime;
    }
}
