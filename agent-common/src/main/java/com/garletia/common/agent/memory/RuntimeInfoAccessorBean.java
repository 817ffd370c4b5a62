/*
 * Builds a fresh RuntimeInformation on each call from the standard runtime and operating system
 * MXBeans. It adds the CPU time, memory and swap figures only when the operating system bean is
 * the com.sun.management extension.
 */
package com.garletia.common.agent.memory;

import com.garletia.common.agent.system.RuntimeInformation;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;

/**
 * Reads the {@link RuntimeInformation} of the current JVM from its runtime and
 * operating system MXBeans.
 */
public class RuntimeInfoAccessorBean {

    public RuntimeInformation getRuntimeInformation() {
        RuntimeInformation info = new RuntimeInformation();

        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        info.setVmVendor(runtime.getVmVendor());
        info.setStartTime(runtime.getStartTime());
        // Start time is milliseconds since the epoch and uptime milliseconds since that start, as
        // RuntimeMXBean reports them.
        info.setUptime(runtime.getUptime());

        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        info.setOsName(os.getName());
        info.setOsVersion(os.getVersion());
        // Without this extension the six figures set below stay 0 in the returned object.
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            com.sun.management.OperatingSystemMXBean sunOs = (com.sun.management.OperatingSystemMXBean) os;
            // Nanoseconds, or -1 where the JVM can't measure it.
            info.setProcessCpuTime(sunOs.getProcessCpuTime());
            info.setCommittedVirtualMemorySize(sunOs.getCommittedVirtualMemorySize());
            info.setTotalPhysicalMemorySize(sunOs.getTotalMemorySize());
            info.setFreePhysicalMemorySize(sunOs.getFreeMemorySize());
            info.setTotalSwapSpaceSize(sunOs.getTotalSwapSpaceSize());
            info.setFreeSwapSpaceSize(sunOs.getFreeSwapSpaceSize());
        }
        return info;
    }
}
