/*
 * Base for adaptors that act on the server named in the current RemoteContext. getServerId reads
 * that id, getServer resolves it through the injected ServerManager, and getApplicationNames uses
 * the resolved server to decide how names are listed. Both collaborators arrive by setters, which
 * must run before these methods are used.
 */
package com.garletia.mmc.adaptor;

import com.garletia.common.remoting.RemoteContext;
import com.garletia.mmc.Server;
import com.garletia.mmc.ServerManager;
import com.garletia.mmc.agent.v3.dto.ApplicationInfo;
import com.garletia.mmc.agent.v3.service.ApplicationService;

import java.util.HashSet;
import java.util.Set;

/**
 * Common utility methods for all ServiceAdaptors
 */
public abstract class AbstractServiceAdaptor
{
    private ServerManager serverManager;
    private ApplicationService applicationService;

    /**
     * Throws IllegalStateException when RemoteContext holds no server id, so callers fail before
     * any server lookup.
     */
    public String getServerId()
    {
        String serverId = RemoteContext.getServerId();

        if (serverId == null)
        {
            throw new IllegalStateException(
                    "RemoteContext.setServerId not called.");
        }

        return serverId;
    }

    public Server getServer()
    {
        // Unchecked exceptions pass through unchanged; only checked ones are wrapped in a
        // RuntimeException, so this method declares none.
        try
        {
            return this.serverManager.getServer(getServerId(), false);
        }
        catch (RuntimeException rte)
        {
            throw rte;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public void setServerManager(ServerManager serverManager)
    {
        this.serverManager = serverManager;
    }

    protected Set<String> getApplicationNames()
    {
        Set<String> applicationNames = new HashSet<String>();
        // Only a standalone server is asked for its deployed applications; any other server yields
        // a set holding a single null name, which callers must accept.
        if (getServer().isStandalone())
        {
            for (ApplicationInfo application : this.applicationService.list())
            {
                applicationNames.add(application.getName());
            }            
        }
        else
        {
            applicationNames.add(null);
        }

        return applicationNames;
    }

    public void setApplicationService3(ApplicationService applicationService)
    {
        this.applicationService = applicationService;
    }
}
