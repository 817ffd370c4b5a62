/*
 * Runs a separate Mule context for the management agent and drives a CoreAgent through initialise,
 * start, stop and dispose, alongside the runtime's other core extensions. Each lifecycle call goes
 * through a ConnectableLifecycleManager, whose callback acts on both the private context and the
 * agent. The private context is wrapped so that its execution class loader is the thread's context
 * loader during each phase. initialise reads the mule.agent.enabled system property once and
 * stores the result, and the other phases do nothing when it was false. The deployment service
 * must be injected before initialise, because it is handed to the CoreAgent only there.
 */
package com.garletia.mmc.agent;

import com.garletia.mule.cluster.boot.ClusterCoreExtension;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.MuleCoreExtension;
import org.mule.MuleCoreExtensionDependency;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.config.ConfigurationException;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.lifecycle.Lifecycle;
import org.mule.api.lifecycle.LifecycleCallback;
import org.mule.config.DefaultMuleConfiguration;
import org.mule.config.builders.DefaultsConfigurationBuilder;
import org.mule.context.DefaultMuleContextBuilder;
import org.mule.lifecycle.SimpleLifecycleManager;
import org.mule.module.launcher.DeploymentService;
import org.mule.module.launcher.DeploymentServiceAware;
import org.mule.transport.ConnectableLifecycleManager;

/**
 * Handles the start up of the Agent.
 */
public class AgentCoreExtension implements MuleCoreExtension, DeploymentServiceAware
{

    public static final String MULE_AGENT_ENABLED = "mule.agent.enabled";
    protected final Log logger = LogFactory.getLog(getClass());
    private Lifecycle muleContextLifecycle;
    private CoreAgent coreAgent = new CoreAgent();
    /**
     * Stays true until initialise overwrites it, so the enabled check in stop or dispose sees true
     * if initialise was never called.
     */
    private boolean enabled = true;
    /**
     * Calls getName() during field initialisation; it returns a constant, so it does not depend on
     * any constructor state.
     */
    private SimpleLifecycleManager lifecycleManager = new ConnectableLifecycleManager(getName(), this);
    private DeploymentService deploymentService;

    public void stop() throws MuleException
    {
        if (enabled)
        {
            try
            {
                // The stop phase fires only when the manager allows a direct move from its current
                // phase to stop; otherwise the call does nothing.
                if (lifecycleManager.isDirectTransition("stop"))
                    lifecycleManager.fireStopPhase(new LifecycleCallback<Object>()
                    {
                        @Override
                        public void onTransition(String phaseName, Object object) throws MuleException
                        {
                            // The agent stops before the context, the reverse of the order used in
                            // start, so the web layer is down before the context it serves.
                            coreAgent.stop();
                            muleContextLifecycle.stop();
                        }
                    });
            }
            catch (MuleException e)
            {
                // Failures are logged rather than rethrown, so the runtime's shutdown of other
                // extensions carries on.
                logger.warn(e.getMessage(), e);
            }
        }

    }

    public void dispose()
    {
        if (enabled)
        {
            try
            {
                // Like stop, dispose fires only when the manager allows it as a direct transition.
                if (lifecycleManager.isDirectTransition("dispose"))
                    lifecycleManager.fireDisposePhase(new LifecycleCallback<Object>()
                    {
                        @Override
                        public void onTransition(String phaseName, Object object) throws MuleException
                        {
                            coreAgent.dispose();
                            muleContextLifecycle.dispose();
                        }
                    });
            }
            catch (MuleException e)
            {
                logger.warn(e.getMessage(), e);
            }
        }
    }

    public void initialise() throws InitialisationException
    {
        // Recomputed on every initialise, so a changed system property takes effect on the next
        // one.
        enabled = isEnabled();
        if (enabled)
        {
            try
            {
                lifecycleManager.fireInitialisePhase(new LifecycleCallback<Object>()
                {
                    @Override
                    public void onTransition(String phaseName, Object object) throws MuleException
                    {
                        DefaultMuleContextBuilder defaultMuleContextBuilder = new DefaultMuleContextBuilder();
                        defaultMuleContextBuilder.setMuleConfiguration(createMuleConfiguration());

                        MuleContext muleContext = defaultMuleContextBuilder.buildMuleContext();
                        // Every later phase call on the context runs with its execution class
                        // loader set as the thread's context loader.
                        muleContextLifecycle = new ClassLoaderSwitcherLifecycle(muleContext, muleContext.getExecutionClassLoader());
                        // The context is initialised before it is configured and before the agent
                        // reads its configuration in CoreAgent.initialise.
                        muleContextLifecycle.initialise();

                        configure(muleContext);
                        coreAgent.setMuleContext(muleContext);
                        coreAgent.setDeploymentService(deploymentService);
                        // Binding the HTTP port happens here, inside the initialise phase, so a
                        // busy port makes the extension fail to initialise.
                        coreAgent.initialise();
                    }
                });
            }
            catch (InitialisationException e)
            {
                // Rethrown unchanged, so an initialisation failure is not wrapped a second time by
                // the branch below.
                throw e;
            }
            catch (MuleException e)
            {
                throw new InitialisationException(e, this);
            }
        }
        else if (logger.isInfoEnabled())
        {
            logger.info(String.format("%s is DISABLED", getName()));
        }
    }

    private boolean isEnabled()
    {
        String property = System.getProperty(MULE_AGENT_ENABLED);
        // Only a set value that is not "true" (ignoring case) disables the agent: "false" or "no"
        // disables it, while "TRUE" or an absent property leaves it enabled.
        if (property != null && !Boolean.parseBoolean(property))
        {
            return false;
        }

        return true;
    }

    private void configure(MuleContext muleContext) throws InitialisationException
    {
        DefaultsConfigurationBuilder defaultsConfigurationBuilder = new DefaultsConfigurationBuilder();
        try
        {
            defaultsConfigurationBuilder.configure(muleContext);
        }
        catch (ConfigurationException e)
        {
            throw new InitialisationException(e, this);
        }
    }

    private DefaultMuleConfiguration createMuleConfiguration()
    {
        DefaultMuleConfiguration configuration = new DefaultMuleConfiguration(true);
        // The private context is identified as ".agent".
        configuration.setId(".agent");
        return configuration;
    }

    @Override
    public String getName()
    {
        return "Mule Agent Core Extension";
    }

    @Override
    public void setDeploymentService(DeploymentService deploymentService)
    {
        this.deploymentService = deploymentService;
    }

    /**
     * The runtime supplies the cluster extension through this setter, and it goes straight to the
     * CoreAgent without being stored here.
     */
    @MuleCoreExtensionDependency
    public void setClusterCoreExtension(ClusterCoreExtension clusterCoreExtension)
    {
        this.coreAgent.setClusterCoreExtension(clusterCoreExtension);
    }

    @Override
    public void start() throws MuleException
    {
        if (enabled)
        {
            lifecycleManager.fireStartPhase(new LifecycleCallback<Object>()
            {
                @Override
                public void onTransition(String phaseName, Object object) throws MuleException
                {
                    // The context starts before the agent's HTTP server, whose web app receives
                    // that context as an attribute.
                    muleContextLifecycle.start();

                    coreAgent.start();

                    if (logger.isInfoEnabled())
                    {
                        // The host and port logged are the ones chosen while the agent was
                        // initialised.
                        logger.info(String.format("%s listening on (%s:%s)", getName(), coreAgent.getHost(), coreAgent.getPort()));
                    }
                }            });

        }
    }
}
