/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.launcher;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.management.JMException;

import org.mule.MuleCoreExtension;
import org.mule.MuleCoreExtensionDependency;
import org.mule.api.MuleException;
import org.mule.api.MuleRuntimeException;
import org.mule.api.construct.FlowConstruct;
import org.mule.config.MuleManifest;
import org.mule.config.i18n.MessageFactory;
import org.mule.launcher.example.ExampleApplication;
import org.mule.module.launcher.DeploymentServiceAware;

import com.garletia.mule.cluster.boot.ClusterCoreExtension;

/**
 * Starts the stand-in runtime as a standalone Mule server: its core extensions (the
 * clustering extension, then those named in {@value #CORE_EXTENSIONS_PROPERTY}, by
 * default the management console's agent), then its deployment service with the
 * example application. The core extensions get the deployment service when they
 * want it, and the extensions they depend on through their
 * {@link MuleCoreExtensionDependency} setters. The runtime runs under the service
 * wrapper ({@link ServiceWrapper}), which can stop it or start it again.
 * <p>
 * The Mule home is the {@code mule.home} property, {@code target/mule-home} unless set.
 */
public class MuleRuntimeLauncher
{
    public static final String CORE_EXTENSIONS_PROPERTY = "mule.coreExtensions";
    public static final String DEFAULT_CORE_EXTENSIONS = "com.garletia.mmc.agent.AgentCoreExtension";

    private final RuntimeDeploymentService deploymentService = new RuntimeDeploymentService();
    private final List<MuleCoreExtension> coreExtensions = new ArrayList<MuleCoreExtension>();
    private final List<MuleCoreExtension> startedExtensions = new ArrayList<MuleCoreExtension>();
    private final ServiceWrapper wrapper = new ServiceWrapper(this);
    private boolean stopped;

    public static void main(String[] args) throws Exception
    {
        if (System.getProperty("mule.home") == null)
        {
            System.setProperty("mule.home", new File("target", "mule-home").getAbsolutePath());
        }
        final MuleRuntimeLauncher runtime = new MuleRuntimeLauncher();
        runtime.addApplication(ExampleApplication.create());
        runtime.start();
        System.out.println(runtime.describe());

        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread("mule-runtime-shutdown")
        {
            @Override
            public void run()
            {
                runtime.stop();
                stopped.countDown();
            }
        });
        stopped.await();
    }

    public MuleRuntimeLauncher()
    {
        addCoreExtensions();
    }

    private void addCoreExtensions()
    {
        coreExtensions.add(new ClusterCoreExtension());
        for (String className : System.getProperty(CORE_EXTENSIONS_PROPERTY, DEFAULT_CORE_EXTENSIONS).split(","))
        {
            if (className.trim().length() > 0)
            {
                coreExtensions.add(newCoreExtension(className.trim()));
            }
        }
    }

    private static MuleCoreExtension newCoreExtension(String className)
    {
        try
        {
            Class<?> type = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            return (MuleCoreExtension) type.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalArgumentException("Cannot create the core extension " + className, e);
        }
    }

    public void addApplication(RuntimeApplication application)
    {
        deploymentService.addApplication(application);
    }

    public RuntimeDeploymentService getDeploymentService()
    {
        return deploymentService;
    }

    public List<MuleCoreExtension> getCoreExtensions()
    {
        return Collections.unmodifiableList(coreExtensions);
    }

    /**
     * Initialises and starts the core extensions, then deploys the applications, and registers the
     * service wrapper's MBean. Started again after a stop, the runtime has new core extensions, as a new
     * process of it would.
     */
    public synchronized void start() throws MuleException
    {
        if (stopped)
        {
            coreExtensions.clear();
            addCoreExtensions();
            stopped = false;
        }
        for (MuleCoreExtension extension : coreExtensions)
        {
            if (extension instanceof DeploymentServiceAware)
            {
                ((DeploymentServiceAware) extension).setDeploymentService(deploymentService);
            }
            injectDependencies(extension);
        }
        for (MuleCoreExtension extension : coreExtensions)
        {
            extension.initialise();
        }
        for (MuleCoreExtension extension : coreExtensions)
        {
            extension.start();
            startedExtensions.add(0, extension);
        }
        deploymentService.start();
        try
        {
            wrapper.register();
        }
        catch (JMException e)
        {
            throw new MuleRuntimeException(MessageFactory.createStaticMessage("Cannot register the service wrapper's MBean"), e);
        }
    }

    private void injectDependencies(MuleCoreExtension extension)
    {
        for (Method method : extension.getClass().getMethods())
        {
            if (!method.isAnnotationPresent(MuleCoreExtensionDependency.class) || method.getParameterTypes().length != 1)
            {
                continue;
            }
            for (MuleCoreExtension dependency : coreExtensions)
            {
                if (dependency != extension && method.getParameterTypes()[0].isInstance(dependency))
                {
                    try
                    {
                        method.invoke(extension, dependency);
                    }
                    catch (ReflectiveOperationException e)
                    {
                        throw new IllegalStateException("Cannot give " + dependency.getName() + " to " + extension.getName(), e);
                    }
                }
            }
        }
    }

    /**
     * Undeploys the applications, then stops and disposes of the core extensions (in reverse order).
     */
    public synchronized void stop()
    {
        try
        {
            wrapper.unregister();
        }
        catch (JMException e)
        {
            e.printStackTrace();
        }
        stopped = true;
        deploymentService.stop();
        for (MuleCoreExtension extension : startedExtensions)
        {
            try
            {
                extension.stop();
            }
            catch (MuleException e)
            {
                e.printStackTrace();
            }
            extension.dispose();
        }
        startedExtensions.clear();
    }

    /**
     * What runs: the runtime's version, its core extensions and the flows of each application.
     */
    public String describe()
    {
        StringBuilder text = new StringBuilder("Mule runtime stand-in ").append(MuleManifest.getProductVersion())
            .append(" started (mule.home ").append(System.getProperty("mule.home")).append(")");
        for (MuleCoreExtension extension : coreExtensions)
        {
            text.append("\n  core extension: ").append(extension.getName());
        }
        for (org.mule.module.launcher.application.Application application : deploymentService.getApplications())
        {
            text.append("\n  application: ").append(application.getArtifactName()).append(", flows:");
            if (application.getMuleContext() != null)
            {
                for (FlowConstruct flow : application.getMuleContext().getRegistry().lookupObjects(FlowConstruct.class))
                {
                    text.append(' ').append(flow.getName());
                }
            }
        }
        String agentPort = System.getProperty("mule.mmc.bind.port", "7777-7877");
        text.append("\n  (the management console's agent binds ").append(System.getProperty("mule.mmc.bind.host", "0.0.0.0"))
            .append(':').append(agentPort).append(", path /mmc-support)");
        return text.toString();
    }
}
