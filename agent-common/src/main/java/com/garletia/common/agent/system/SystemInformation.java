/*
 * Carries a JVM's heap figures, its system properties as strings, and a RuntimeInformation. Only
 * the boolean constructor reads the heap figures from Runtime; otherwise every field waits for its
 * setter, at 0 or null.
 */
package com.garletia.common.agent.system;

import java.io.Serializable;
import java.util.Map;

/**
 * System information of the agent's JVM: its heap figures, system properties and
 * runtime information.
 */
public class SystemInformation implements Serializable {
    private static final long serialVersionUID = 1L;

    private long freeMemory;
    private long maxMemory;
    private long totalMemory;
    /**
     * No map is created here, so this stays null until setSystemProperties.
     */
    private Map<String, String> systemProperties;
    private RuntimeInformation runtimeInformation;

    public SystemInformation() {
    }

    /**
     * @param readMemory whether to fill the heap figures (free, max and total memory)
     *                   from the {@link Runtime} of the current JVM
     */
    public SystemInformation(boolean readMemory) {
        // With false, the three heap fields stay 0, just as with the no-argument constructor.
        if (readMemory) {
            Runtime runtime = Runtime.getRuntime();
            // Three separate calls, so the values aren't one consistent snapshot. All are in
            // bytes, and maxMemory is Long.MAX_VALUE when the JVM sets no limit.
            this.freeMemory = runtime.freeMemory();
            this.maxMemory = runtime.maxMemory();
            this.totalMemory = runtime.totalMemory();
        }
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

    public Map<String, String> getSystemProperties() {
        return systemProperties;
    }

    public void setSystemProperties(Map<String, String> systemProperties) {
        this.systemProperties = systemProperties;
    }

    public RuntimeInformation getRuntimeInformation() {
        return runtimeInformation;
    }

    public void setRuntimeInformation(RuntimeInformation runtimeInformation) {
        this.runtimeInformation = runtimeInformation;
    }
}
