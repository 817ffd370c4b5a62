/*
 * Lists the applications on one or several servers, and starts, stops or restarts a named
 * application on a given server. Only listing by several server ids declares GalaxyException.
 */
package com.garletia.mmc;

import java.util.List;
import java.util.Set;

import org.mule.galaxy.GalaxyException;

public interface ApplicationManager{
    public Set<Application> list(String serverId);
    
    public Set<Application> list(List<String> serverIds) 
    throws GalaxyException;
    
    public void start(String serverId, String applicationName);

    public void stop(String serverId, String applicationName);

    public void restart(String serverId, String applicationName);
    
}
