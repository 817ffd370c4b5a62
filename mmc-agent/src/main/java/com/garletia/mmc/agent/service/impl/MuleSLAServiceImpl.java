/*
 * Stores SLA watches as MuleWatchWrapper objects in Mule registries, keyed by watch id, and finds
 * them again by searching a list of contexts. Lookups by id (doGetWatch, doIsWatchRegistered,
 * doUnregisterWatch) all go through getWatchFromRegistry, which walks getWatchContexts in order
 * and returns the first match, while doGetWatches gathers wrappers from every context.
 * Registration and scheduling pick one context from the SLA's application name via getContext,
 * where a blank name means this instance's own context. The constructor maps alert type keys to
 * the builders that create each kind of watch. muleContext must be set before any lookup;
 * applicationService is read only on a standalone server, and deploymentService only for a
 * non-blank application name.
 */
package com.garletia.mmc.agent.service.impl;

import com.garletia.common.agent.ItemNotFoundException;
import com.garletia.common.agent.alert.AbstractSLAServiceImpl;
import com.garletia.common.agent.alert.WatchInfo;
import com.garletia.common.agent.sla.MuleSLA;
import com.garletia.common.agent.sla.SLA;
import com.garletia.common.agent.watch.LogWatch;
import com.garletia.common.agent.watch.PeriodicWatch;
import com.garletia.common.agent.watch.PeriodicWatchScheduler;
import com.garletia.common.agent.watch.Watch;
import com.garletia.common.agent.watch.WatchBuilder;
import com.garletia.mmc.agent.sla.MuleSLAContextAware;
import com.garletia.mmc.agent.v3.dto.ApplicationInfo;
import com.garletia.mmc.agent.v3.service.ApplicationService;
import com.garletia.mmc.agent.watch.DeclarativeMuleWatchBuilder;
import com.garletia.mmc.agent.watch.ExceptionAlertWatch;
import com.garletia.mmc.agent.watch.MuleWatchScheduler;
import com.garletia.mmc.agent.watch.MuleWatchWrapper;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.registry.RegistrationException;
import org.mule.module.launcher.DeploymentService;
import org.mule.module.launcher.DeploymentServiceAware;
import org.mule.module.launcher.application.Application;
import org.mule.util.StringUtils;

/**
 * Mule implementation of the SLAService
 * 
 */
public class MuleSLAServiceImpl extends AbstractSLAServiceImpl<MuleSLA> implements MuleContextAware, DeploymentServiceAware {

    /**
     * Mule context of this instance
     */
    private MuleContext muleContext;

    /**
     * ApplicationService that will allow to retrieve the list of current applications deployed in standalone. 
     */
    private ApplicationService applicationService;
    
    /**
     * DeploymentService that will allow to obtain MuleContexts associated to Applications
     */
    private DeploymentService deploymentService;
    
    public MuleSLAServiceImpl()
    {
        super();
        // Custom and thread pool alert types share the declarative builder class, but each
        // registration gets its own instance.
        registerWatchBuilder("canned.alert.type.custom", new DeclarativeMuleWatchBuilder());
        registerWatchBuilder("canned.alert.type.threadPool", new DeclarativeMuleWatchBuilder());
        // Exception alerts ignore the supplied watch info and always yield a fresh
        // ExceptionAlertWatch.
        registerWatchBuilder("canned.alert.type.exception", new WatchBuilder<SLA>()
        {
            public Watch<SLA> newWatch(WatchInfo<SLA> dto)
            {
                return new ExceptionAlertWatch();
            }
        });
        registerWatchBuilder("canned.alert.type.log", new WatchBuilder<SLA>()
        {
            public Watch<SLA> newWatch(WatchInfo<SLA> dto)
            {
                // The log watch takes its pattern from the SLA property "regex" and the files to
                // scan from "filesExpression"; a missing property passes null to the setter.
                Map<String, String> properties = dto.getSLA().getProperties();
                LogWatch watch = new LogWatch(1000)
                {
                    // log files are resolved relative to the Mule home directory
                    @Override
                    protected String getBasedir()
                    {
                        // muleContext is read when the base directory is asked for, not when the
                        // builder is built in the constructor, so it only needs to be set by the
                        // time the watch runs.
                        return muleContext.getConfiguration().getMuleHomeDirectory();
                    }
                };
                watch.setAlertRegex(properties.get("regex"));
                watch.setLogFilesExpression(properties.get("filesExpression"));
                return watch;
            }
        });
    }
    
    public ApplicationService getApplicationService()
    {
        return applicationService;
    }

    public void setApplicationService(ApplicationService applicationService)
    {
        this.applicationService = applicationService;
    }

    /**
     * The contexts whose registries hold watches: each application's when the server is standalone, then the
     * server's own.
     */
    protected final List<MuleContext> getWatchContexts()
    {
        // The list keeps insertion order, so application contexts come before the server's own,
        // which sets the search priority in getWatchFromRegistry.
        List<MuleContext> contexts = new LinkedList<MuleContext>();
        if (muleContext.getConfiguration().isStandalone())
        {
            for (ApplicationInfo app : applicationService.list())
            {
                // Applications whose context resolves to null are skipped.
                MuleContext context = getContext(app.getName());
                if (context != null)
                {
                    contexts.add(context);
                }
            }
        }
        // The server's own context is always added last, so the list is never empty; when the
        // server is not standalone it is the only entry.
        contexts.add(muleContext);
        return contexts;
    }

    protected final Watch<MuleSLA> getWatchFromRegistry(String watchId) 
    {
        // traverse the context hierarchy to obtain result
        for (MuleContext context : getWatchContexts())
        {
            // First match wins: an id registered in an application context hides the same id in
            // the server context, and a non-wrapper entry under the id throws and ends the search.
            Watch<MuleSLA> watch = getWatchFromContext(context, watchId);
            
            if (watch != null)
            {
                return watch;
            }
        }
        
        // null means no context holds the id; callers turn it into an exception, false, or a null
        // return.
        return null;
    }

    @Override
    protected Watch<MuleSLA> doGetWatch(String watchId)
        throws ItemNotFoundException
    {
        Watch<MuleSLA> watch = getWatchFromRegistry(watchId);
        
        if (watch == null)
        {
            throw new ItemNotFoundException(watchId);
        }
        
        return watch;
    }

    @Override
    protected List<Watch<MuleSLA>> doGetWatches()
    {
        try
        {
            // Unlike the lookup by id, this collects wrappers from every context, so the same id
            // registered in two contexts yields two watches.
            List<Watch<MuleSLA>> watches = new LinkedList<Watch<MuleSLA>>();
            for (MuleContext context : getWatchContexts())
            {
                for (MuleWatchWrapper wrapper : context.getRegistry().lookupObjects(MuleWatchWrapper.class))
                {
                    watches.add(wrapper.getWatch());
                }
            }
            
            return watches;
        }
        catch (Exception e)
        {
            // Any failure, checked or runtime, is rethrown after conversion by
            // extractSerializableException.
            throw extractSerializableException(e);
        }
    }

    @Override
    protected boolean doIsWatchRegistered(String watchId)
    {
        if (getWatchFromRegistry(watchId) != null)
        {
            return true;
        }
        return false;
    }

    protected final MuleContext getDefiningContext(Watch<MuleSLA> watch)
    {
        // Mule SLAs belong to their application's context, and a blank application name also
        // resolves to the server's context; any other SLA uses the server's context.
        if (watch.getSLA() instanceof MuleSLA)
        {
            MuleSLA sla = (MuleSLA)watch.getSLA();
            
            MuleContext context = getContext(sla.getApplicationName());
            return context;
        }
        return muleContext;
    }
    
    /**
     * Registers the watch in the registry of its defining context. Mule SLAs are
     * wrapped so that they are aware of that context.
     */
    @Override
    protected void doRegisterWatch(String watchId, Watch<MuleSLA> watch)
    {
        try
        {
            // The context is chosen from the SLA as passed in, before it is wrapped below.
            MuleContext context = getDefiningContext(watch);
            
            if (watch.getSLA() instanceof MuleSLA)
            {
                MuleSLAContextAware muleSLA = new MuleSLAContextAware((MuleSLA)watch.getSLA(), context);
                // The watch passed in is changed in place: its SLA is replaced by the wrapper that
                // carries the context.
                watch.setSLA(muleSLA);
            }
            
            // The watch id is the registry key that getWatchFromContext later reads back.
            context.getRegistry().registerObject(watchId, new MuleWatchWrapper(watch));
        }
        catch (RegistrationException e)
        {
            throw extractSerializableException(e);
        }
    }

    protected final RuntimeException extractSerializableException(Exception exception)
    {
        RuntimeException converted = null;
        // Two levels of nesting keep the innermost cause: a RegistrationException wrapping X that
        // wraps Y gives a RuntimeException caused by Y; otherwise only the exception's text is
        // kept, not the exception object.
        if (exception.getCause() != null && exception.getCause().getCause() != null)
        {
            converted = new RuntimeException(exception.getCause().getCause());
        }
        else
        {
            converted = new RuntimeException(exception.toString());
        }
        return converted;
    }
    
    @Override
    protected Watch<MuleSLA> doUnregisterWatch(String watchId)
    {
        // An unknown id returns null rather than throwing.
        Watch<MuleSLA> watch = getWatchFromRegistry(watchId);
        if (watch == null)
        {
            return null;
        }
        
        try
        {
            // Disposable watches are disposed before their registry entry is removed.
            if (watch instanceof Disposable)
            {
                watch.dispose();
            }
            // The entry is removed from the context worked out from the watch's SLA, using the
            // same rule as registration.
            getDefiningContext(watch).getRegistry().unregisterObject(watchId);
            return watch;
        }
        catch (RegistrationException e)
        {
            throw extractSerializableException(e);
        }
    }

    public void setMuleContext(MuleContext muleContext)
    {
        this.muleContext = muleContext;
    }

    public void setDeploymentService(DeploymentService deploymentService) {
        this.deploymentService = deploymentService;
    }

    @Override
    protected PeriodicWatchScheduler createPeriodicWatchScheduler(PeriodicWatch<? extends SLA> watch)
    {        
        MuleContext context;
        SLA sla = watch.getSLA();
        
        // Same choice as getDefiningContext: Mule SLAs are scheduled against their application's
        // context, all others against the server's.
        if (sla instanceof MuleSLA)
        {
            String appName = ((MuleSLA) sla).getApplicationName();
            
            context = getContext(appName);
        }
        else
        {
            context = muleContext;
        }

        return new MuleWatchScheduler(watch, context);
    }

    protected MuleContext getContext(String applicationName) {
        // empty name signifies embedded context
        if (StringUtils.isBlank(applicationName))
        {
            return muleContext;
        }
        else
        {
            // A non-blank name is resolved through the deployment service to that application's
            // own context.
            Application application = deploymentService.findApplication(applicationName);
            return application.getMuleContext();
        }
    }

    private Watch<MuleSLA> getWatchFromContext(MuleContext context, String watchId)
    {
        Object object = context.getRegistry().get(watchId);
        if (object == null)
        {
            return null;
        }
        
        if (!(object instanceof MuleWatchWrapper))
        {
            // Any other object stored under the id is treated as an error rather than skipped.
            throw new IllegalArgumentException("Must be a " + MuleWatchWrapper.class.getSimpleName());
        }
        
        return ((MuleWatchWrapper)MuleWatchWrapper.class.cast(object)).getWatch();
    }
}
