package com.garletia.mmc.agent.v2.service;

import com.garletia.common.agent.system.RuntimeInformation;
import com.garletia.common.agent.system.SystemInformation;

import java.util.Map;

/**
 * All three maps are keyed and valued by strings. A failure to read them surfaces as a plain
 * Exception.
 */
public interface SystemService {

    /**
     * Map [String,String] that represents environment vars
     */
    public Map<String, String> getEnvironmentVariables() throws Exception;

    /**
     * Map [String,String] that represents JVM start up properties
     */
    public Map<String, String> getJvmStartupArgs() throws Exception;

    /**
     * Map [String,String] that represents the JVM properties
     */
    public Map<String, String> getSystemProperties() throws Exception;

    /**
     * Runtime info. Java version, etc
     */
    public RuntimeInformation getRuntimeInfo() throws Exception;

    /**
     * System information, like CPU and operation system details
     */
    public SystemInformation getSysInfo() throws Exception;

}
