/*
 * Builds the webapp's MuleContext from the servlet context's config and init parameters, then
 * attaches a CoreAgent to it and starts the agent together with a deployment service that holds no
 * deployments. createMuleContext copies mule.serverId, mule.mmc.bind.port and mule.mmc.bind.host
 * into an MmcAwareMuleConfiguration and links the root Spring web context as parent when one is
 * present. It then initialises and starts the agent, followed by starting the deployment service.
 * destroy runs the superclass shutdown, then stops the deployment service, then the agent, and
 * finally disposes the agent. The nested ReadOnlyDeploymentService only records startup listeners
 * and runs them on start; its deploy, redeploy, undeploy and deployment-listener methods all throw
 * UnsupportedOperationException.
 */
package com.garletia.mmc.agent.web;

import com.garletia.mmc.agent.CoreAgent;
import com.garletia.mmc.agent.config.MmcAwareMuleConfiguration;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.MuleRuntimeException;
import org.mule.api.config.ConfigurationException;
import org.mule.api.context.MuleContextBuilder;
import org.mule.api.context.MuleContextFactory;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.config.builders.MuleXmlBuilderContextListener;
import org.mule.config.builders.WebappMuleXmlConfigurationBuilder;
import org.mule.context.DefaultMuleContextBuilder;
import org.mule.context.DefaultMuleContextFactory;
import org.mule.module.launcher.DeploymentListener;
import org.mule.module.launcher.DeploymentService;
import org.mule.module.launcher.StartupListener;
import org.mule.module.launcher.application.Application;
import org.mule.module.launcher.domain.Domain;
import org.mule.util.StringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * A MuleXmlBuilderContextListener which the MMC Agent is attached to.
 * <p/>
 * The MMC Agent is started and stopped together with the MuleContext of the webapp.
 */
public class MmcAwareContextListener extends MuleXmlBuilderContextListener
{

    /**
     * One instance per listener, handed to the agent before it starts, so any startup listeners
     * added during agent initialise or start are run by deploymentService.start().
     */
    private final ReadOnlyDeploymentService deploymentService = new ReadOnlyDeploymentService();
    private final CoreAgent coreAgent = new CoreAgent();

    /**
     * Creates the MuleContext and starts the MMC Agent with it.
     */
    @Override
    protected MuleContext createMuleContext(String configResource, ServletContext context) throws ConfigurationException, InitialisationException
    {
        // defaultIfEmpty turns an empty init parameter into null, so an empty value skips setId
        // just as a missing one does.
        String serverId = StringUtils.defaultIfEmpty(context.getInitParameter("mule.serverId"), null);

        WebappMuleXmlConfigurationBuilder builder = new WebappMuleXmlConfigurationBuilder(context, configResource);
        MuleContextFactory factory = new DefaultMuleContextFactory();

        MmcAwareMuleConfiguration muleConfiguration = new MmcAwareMuleConfiguration();
        if (serverId != null)
        {
            muleConfiguration.setId(serverId);
        }
        // Bind port and host are passed on as given; unlike serverId, an empty string is still
        // set.
        String bindPort = context.getInitParameter("mule.mmc.bind.port");
        if (bindPort != null)
        {
            muleConfiguration.setMmcBindPort(bindPort);
        }
        String bindHost = context.getInitParameter("mule.mmc.bind.host");
        if (bindHost != null)
        {
            muleConfiguration.setMmcBindHost(bindHost);
        }

        MuleContextBuilder muleContextBuilder = new DefaultMuleContextBuilder();
        muleContextBuilder.setMuleConfiguration(muleConfiguration);

        //Build and initialise MuleContext with the root web application context for optional inheritance
        ApplicationContext parentContext = (ApplicationContext) context.getAttribute(
                WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
        // Without a root web application context, the builder is left without a parent.
        if (parentContext != null)
        {
            // Set parent context for context inheritance
            builder.setParentContext(parentContext);
        }
        MuleContext muleContext = factory.createMuleContext(builder, muleContextBuilder);

        // The agent gets both the context and the deployment service before initialise, and
        // listeners run only after the agent has started.
        coreAgent.setMuleContext(muleContext);
        coreAgent.setDeploymentService(deploymentService);

        coreAgent.initialise();

        try
        {
            coreAgent.start();
            deploymentService.start();
        }
        catch (MuleException e)
        {
            // Start failures are wrapped as ConfigurationException to fit this method's declared
            // exceptions.
            throw new ConfigurationException(e);
        }

        return muleContext;
    }

    @Override
    public void destroy()
    {
        // The superclass shutdown runs first; a MuleException from either stop is rethrown
        // unchecked, and dispose is then not reached.
        super.destroy();
        try
        {
            deploymentService.stop();
            coreAgent.stop();
        }
        catch (MuleException e)
        {
            throw new MuleRuntimeException(e);
        }
        coreAgent.dispose();
    }

    /**
     * Deployment service without deployments: it only notifies startup listeners,
     * deployment operations are unsupported.
     */
    private static final class ReadOnlyDeploymentService implements DeploymentService
    {
        protected final Log logger = LogFactory.getLog(getClass());
        /**
         * A plain ArrayList, so duplicates are kept and a listener added twice runs twice.
         */
        private final List<StartupListener> startupListeners = new ArrayList<StartupListener>();

        public void start()
        {
            for (StartupListener listener : startupListeners)
            {
                try
                {
                    // A failure in any listener, including an Error, is logged and does not stop
                    // the remaining listeners.
                    listener.onAfterStartup();
                }
                catch (Throwable t)
                {
                    logger.error(t);
                }
            }
        }

        /**
         * Nothing is released and listeners stay registered, so a second start would run them
         * again.
         */
        public void stop()
        {
        }

        @Override
        public void addStartupListener(StartupListener listener)
        {
            startupListeners.add(listener);
        }

        public void removeStartupListener(StartupListener listener)
        {
            startupListeners.remove(listener);
        }

        /**
         * Lookups describe an empty service: empty lists for domains and applications, and null
         * from findDomain and findApplication.
         */
        public List<Domain> getDomains()
        {
            return Collections.emptyList();
        }

        @Override
        public List<Application> getApplications()
        {
            return Collections.emptyList();
        }

        public Collection<Application> findDomainApplications(String domain)
        {
            return Collections.emptyList();
        }

        public Domain findDomain(String domainName)
        {
            return null;
        }

        @Override
        public Application findApplication(String appName)
        {
            return null;
        }

        @Override
        public ReentrantLock getLock()
        {
            // A new lock is built on every call, so two callers never hold the same one.
            return new ReentrantLock();
        }

        public void removeDomainDeploymentListener(DeploymentListener listener)
        {
            throwUnsupported();
        }

        public void addDomainDeploymentListener(DeploymentListener listener)
        {
            throwUnsupported();
        }

        @Override
        public void removeDeploymentListener(DeploymentListener listener)
        {
            throwUnsupported();
        }

        @Override
        public void addDeploymentListener(DeploymentListener listener)
        {
            throwUnsupported();
        }

        public void undeployDomain(String domainName)
        {
            throwUnsupported();
        }

        @Override
        public void undeploy(String appName)
        {
            throwUnsupported();
        }

        public void redeployDomain(String domainName)
        {
            throwUnsupported();
        }

        @Override
        public void redeploy(String artifactName)
        {
            throwUnsupported();
        }

        public void deployDomain(URL domainArchiveUrl) throws IOException
        {
            throwUnsupported();
        }

        @Override
        public void deploy(URL appArchiveUrl) throws IOException
        {
            throwUnsupported();
        }

        protected void throwUnsupported()
        {
            // Every deployment, undeployment, redeployment and deployment-listener call ends here
            // with an unchecked exception.
            throw new UnsupportedOperationException("DeploymentListener is not available in standalone mode.");
        }

        public void redeploy(String artifactName, Properties deploymentProperties)
        {
            throwUnsupported();
        }

        public void deploy(URL appArchiveUrl, Properties appProperties) throws IOException
        {
            throwUnsupported();
        }

        public void deployDomain(URL domainArchiveUrl, Properties appProperties) throws IOException
        {
            throwUnsupported();
        }


        public void redeployDomain(String domainName, Properties deploymentProperties)
        {
            throwUnsupported();
        }

    }

}
