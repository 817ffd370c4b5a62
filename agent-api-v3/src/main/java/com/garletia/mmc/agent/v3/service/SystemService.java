package com.garletia.mmc.agent.v3.service;

import com.garletia.common.agent.system.RuntimeInformation;
import com.garletia.common.agent.system.SystemInformation;

import java.util.Map;

/**
 * System Management Facilities.
 * System Service facade to retrieve information about the
 * current system and runtime.
 * Facade for internal System structures to allow clean
 * interfaces via the agent.
 */
public interface SystemService {

    /**
     * Get environment variables from the started JVM.
     *
     * @return Environment variables.
     * @throws Exception
     */
    Map<String, String> getEnvironmentVariables() throws Exception;

    /**
     * Get JVM startup (expanded) arguments from the environment.
     *
     * @return JVM startup (expanded) arguments.
     * @throws Exception
     */
    Map<String, String> getJvmStartupArgs() throws Exception;

    /**
     * Get all system properties from the started JVM.
     *
     * @return System properties.
     * @throws Exception
     */
    Map<String, String> getSystemProperties() throws Exception;

    /**
     * Gets static runtime information.
     *
     * @return information about the mule environment
     */
    RuntimeInformation getRuntimeInfo() throws Exception;

    /**
     * Gets static system information.
     *
     * @return information about the system environment
     */
    SystemInformation getSysInfo() throws Exception;

}
