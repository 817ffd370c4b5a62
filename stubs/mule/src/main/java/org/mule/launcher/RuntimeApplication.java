/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.launcher;

import java.util.concurrent.Callable;

import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.MuleRuntimeException;
import org.mule.config.DefaultMuleConfiguration;
import org.mule.config.builders.DefaultsConfigurationBuilder;
import org.mule.config.i18n.MessageFactory;
import org.mule.context.DefaultMuleContextBuilder;
import org.mule.module.launcher.DeploymentException;
import org.mule.module.launcher.application.Application;
import org.mule.module.launcher.artifact.ArtifactClassLoader;
import org.mule.module.launcher.descriptor.ApplicationDescriptor;

/**
 * An application of the stand-in runtime: its context is built by a factory when
 * the application is deployed, and disposed of when it is undeployed.
 */
public class RuntimeApplication implements Application
{
    private final String name;
    private final ApplicationDescriptor descriptor;
    private final Callable<MuleContext> contextFactory;
    private final ClassLoader classLoader = RuntimeApplication.class.getClassLoader();
    private volatile MuleContext muleContext;

    public RuntimeApplication(String name, ApplicationDescriptor descriptor, Callable<MuleContext> contextFactory)
    {
        this.name = name;
        this.descriptor = descriptor;
        this.contextFactory = contextFactory;
    }

    /**
     * A configured context of a standalone application of that id, with the runtime's defaults and nothing of its
     * own yet, not initialised.
     */
    public static MuleContext newContext(String id) throws Exception
    {
        DefaultMuleConfiguration configuration = new DefaultMuleConfiguration(true);
        configuration.setId(id);
        DefaultMuleContextBuilder builder = new DefaultMuleContextBuilder();
        builder.setMuleConfiguration(configuration);
        MuleContext context = builder.buildMuleContext();
        new DefaultsConfigurationBuilder().configure(context);
        return context;
    }

    @Override
    public String getArtifactName()
    {
        return name;
    }

    @Override
    public ApplicationDescriptor getDescriptor()
    {
        return descriptor;
    }

    @Override
    public ArtifactClassLoader getArtifactClassLoader()
    {
        // Every application shares the class loader that loaded this class, whereas a Mule runtime
        // gives each deployed application its own isolated class loader.
        return new ArtifactClassLoader()
        {
            @Override
            public ClassLoader getClassLoader()
            {
                return classLoader;
            }
        };
    }

    @Override
    public MuleContext getMuleContext()
    {
        return muleContext;
    }

    /**
     * Builds, initialises and starts the application's context.
     */
    public synchronized void deploy()
    {
        if (muleContext != null)
        {
            return;
        }
        MuleContext context;
        try
        {
            context = contextFactory.call();
            context.initialise();
            context.start();
        }
        catch (Exception e)
        {
            throw new DeploymentException(MessageFactory.createStaticMessage("Failed to deploy application [" + name + "]"), e);
        }
        muleContext = context;
    }

    /**
     * Stops the application's context if it runs, and disposes of it.
     */
    public synchronized void undeploy()
    {
        MuleContext context = muleContext;
        if (context == null)
        {
            return;
        }
        muleContext = null;
        try
        {
            if (context.getLifecycleManager().getState().isStarted())
            {
                context.stop();
            }
        }
        catch (MuleException e)
        {
            throw new DeploymentException(MessageFactory.createStaticMessage("Failed to stop application [" + name + "]"), e);
        }
        finally
        {
            context.dispose();
        }
    }

    @Override
    public void start()
    {
        MuleContext context = requireContext();
        try
        {
            if (!context.getLifecycleManager().getState().isStarted())
            {
                context.start();
            }
        }
        catch (MuleException e)
        {
            throw new MuleRuntimeException(e);
        }
    }

    @Override
    public void stop()
    {
        MuleContext context = requireContext();
        try
        {
            if (context.getLifecycleManager().getState().isStarted())
            {
                context.stop();
            }
        }
        catch (MuleException e)
        {
            throw new MuleRuntimeException(e);
        }
    }

    private MuleContext requireContext()
    {
        MuleContext context = muleContext;
        if (context == null)
        {
            throw new IllegalStateException("Application [" + name + "] is not deployed");
        }
        return context;
    }

    @Override
    public String toString()
    {
        return "Application{" + name + "}";
    }
}
