package com.garletia.mmc.agent.service.impl;

import com.garletia.common.agent.memory.RuntimeInfoAccessorBean;
import com.garletia.common.agent.system.RuntimeInformation;
import com.garletia.common.agent.system.SystemInformation;
import com.garletia.mmc.agent.v3.service.SystemService;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link SystemService}.
 */
public class SystemServiceImpl extends AbstractService implements SystemService {

    private RuntimeInfoAccessorBean runtimeInfoAccessor;

    /**
     * Returns a Map of environment variables.
     *
     * @return Map of environment variables
     */
    public Map<String, String> getEnvironmentVariables() throws Exception
    {
        Map<String, String> env = System.getenv();
        // Copied into a new map sized to the environment, so callers get a modifiable map rather
        // than the read-only one from System.getenv.
        Map<String, String> results = new HashMap<String, String>(env.size());
        for(Map.Entry<String,String> e: env.entrySet()) {
            results.put(String.valueOf(e.getKey()),String.valueOf(e.getValue()));
        }
        return results;
    }

    /**
     * Return the input arguments passed to the Java virtual machine, excluding
     * the arguments for the application's main method.
     *
     * @return Map of key->value jvm startup args.
     */
    public Map<String, String> getJvmStartupArgs() throws Exception
    {
        Map<String, String> results = new HashMap<String, String>();
        RuntimeMXBean r = ManagementFactory.getRuntimeMXBean();
        List<String> args = r.getInputArguments();
        // separate out key=value pairs and throw them in the Map
        for (String arg : args)
        {
            // A limit of 2 splits only at the first '=': "-Dfoo=a=b" gives key "-Dfoo" and value
            // "a=b", and "-Xmx512m" gives value "". A repeated key keeps its last value.
            String[] pair = arg.split("=", 2);
            results.put(pair[0], (pair.length == 2) ? pair[1] : "");
        }
        return results;
    }

    /**
     * Returns the system properties for the Java platform.
     *
     * @return Map of system properties
     */
    public Map<String, String> getSystemProperties() throws Exception
    {
        RuntimeMXBean r = ManagementFactory.getRuntimeMXBean();
        return r.getSystemProperties();
    }

    public RuntimeInformation getRuntimeInfo() throws Exception
    {
        return runtimeInfoAccessor.getRuntimeInformation();
    }

    public SystemInformation getSysInfo() throws Exception
    {
        SystemInformation systemInformation = new SystemInformation(true);
        
        // Only system properties and runtime information are filled in. Environment variables and
        // JVM arguments are not part of this result.
        systemInformation.setSystemProperties(getSystemProperties());
        RuntimeInformation runtimeInfo = runtimeInfoAccessor.getRuntimeInformation();
        systemInformation.setRuntimeInformation(runtimeInfo);
        return systemInformation;
    }

    /**
     * Must be set before getRuntimeInfo or getSysInfo is called, since both dereference the
     * accessor.
     */
    public void setRuntimeInfoAccessor(RuntimeInfoAccessorBean runtimeInfoAccessor)
    {
        this.runtimeInfoAccessor = runtimeInfoAccessor;
    }

    public RuntimeInfoAccessorBean getRuntimeInfoAccessor()
    {
        return runtimeInfoAccessor;
    }
}
