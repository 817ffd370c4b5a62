/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.config.MuleConfiguration;
import org.mule.api.context.notification.ServerNotificationListener;
import org.mule.api.expression.ExpressionManager;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.lifecycle.LifecycleCallback;
import org.mule.api.lifecycle.LifecycleManager;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;
import org.mule.api.registry.MuleRegistry;
import org.mule.context.notification.NotificationException;
import org.mule.context.notification.ServerNotificationManager;
import org.mule.expression.DefaultExpressionManager;
import org.mule.lifecycle.SimpleLifecycleManager;
import org.mule.management.stats.AllStatistics;
import org.mule.registry.DefaultMuleRegistry;

/**
 * A Mule context: moving it through its lifecycle moves the objects of its
 * registry (flows, agents...) through the same phase.
 */
public class DefaultMuleContext implements MuleContext
{
    private final MuleConfiguration configuration;
    private final MuleRegistry registry = new DefaultMuleRegistry(this);
    private final ServerNotificationManager notificationManager = new ServerNotificationManager();
    private final SimpleLifecycleManager<MuleContext> lifecycleManager;
    private final AllStatistics statistics = new AllStatistics();
    private final DefaultExpressionManager expressionManager = new DefaultExpressionManager();
    private final Map<QName, Set<Object>> configurationAnnotations = new ConcurrentHashMap<QName, Set<Object>>();
    private ClassLoader executionClassLoader;

    public DefaultMuleContext(MuleConfiguration configuration)
    {
        this.configuration = configuration;
        this.lifecycleManager = new SimpleLifecycleManager<MuleContext>(configuration.getId(), this);
        this.executionClassLoader = Thread.currentThread().getContextClassLoader();
    }

    @Override
    public void initialise() throws InitialisationException
    {
        try
        {
            // Each phase here only walks the registry's objects that implement the matching
            // lifecycle interface, in whatever order lookupObjects returns them, unlike Mule,
            // which moves them in a fixed order by kind of object.
            lifecycleManager.fireInitialisePhase(new LifecycleCallback<MuleContext>()
            {
                @Override
                public void onTransition(String phaseName, MuleContext object) throws MuleException
                {
                    for (Initialisable initialisable : registered(Initialisable.class))
                    {
                        initialisable.initialise();
                    }
                }
            });
        }
        catch (InitialisationException e)
        {
            throw e;
        }
        catch (MuleException e)
        {
            throw new InitialisationException(e, this);
        }
    }

    @Override
    public void start() throws MuleException
    {
        // This stub sends no context notification to registered listeners around the start phase,
        // unlike Mule, which fires starting and started notifications.
        lifecycleManager.fireStartPhase(new LifecycleCallback<MuleContext>()
        {
            @Override
            public void onTransition(String phaseName, MuleContext object) throws MuleException
            {
                for (Startable startable : registered(Startable.class))
                {
                    startable.start();
                }
            }
        });
    }

    @Override
    public void stop() throws MuleException
    {
        // This stub sends no context notification around the stop phase either, unlike Mule, which
        // fires stopping and stopped notifications.
        lifecycleManager.fireStopPhase(new LifecycleCallback<MuleContext>()
        {
            @Override
            public void onTransition(String phaseName, MuleContext object) throws MuleException
            {
                for (Stoppable stoppable : registered(Stoppable.class))
                {
                    stoppable.stop();
                }
            }
        });
    }

    @Override
    public void dispose()
    {
        // A started context is disposed here without being stopped first, unlike Mule, which stops
        // a started context before it disposes of it.
        if (!lifecycleManager.isDirectTransition(Disposable.PHASE_NAME))
        {
            return;
        }
        try
        {
            lifecycleManager.fireDisposePhase(new LifecycleCallback<MuleContext>()
            {
                @Override
                public void onTransition(String phaseName, MuleContext object)
                {
                    for (Disposable disposable : registered(Disposable.class))
                    {
                        disposable.dispose();
                    }
                }
            });
        }
        catch (MuleException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private <T> Collection<T> registered(Class<T> type)
    {
        return registry.lookupObjects(type);
    }

    @Override
    public MuleConfiguration getConfiguration()
    {
        return configuration;
    }

    @Override
    public MuleRegistry getRegistry()
    {
        return registry;
    }

    @Override
    public ServerNotificationManager getNotificationManager()
    {
        return notificationManager;
    }

    @Override
    public void registerListener(ServerNotificationListener<?> listener) throws NotificationException
    {
        notificationManager.addListener(listener);
    }

    @Override
    public void unregisterListener(ServerNotificationListener<?> listener)
    {
        notificationManager.removeListener(listener);
    }

    @Override
    public LifecycleManager getLifecycleManager()
    {
        return lifecycleManager;
    }

    @Override
    public AllStatistics getStatistics()
    {
        return statistics;
    }

    @Override
    public ExpressionManager getExpressionManager()
    {
        return expressionManager;
    }

    @Override
    public ClassLoader getExecutionClassLoader()
    {
        return executionClassLoader;
    }

    public void setExecutionClassLoader(ClassLoader executionClassLoader)
    {
        this.executionClassLoader = executionClassLoader;
    }

    @Override
    public Map<QName, Set<Object>> getConfigurationAnnotations()
    {
        return configurationAnnotations;
    }
}
