/*
 * Bridges Mule server notifications to tracking events: for each application it adds inner
 * listeners to that application's notification manager, and each listener filters a notification,
 * converts it with the first applicable transformer and hands the result to fire. setMuleContext,
 * and in standalone mode setDeploymentService, must be called before initialize. In standalone
 * mode, initialize registers each application as the application service reports it added.
 * Otherwise it registers once with a null application name. The transformer list and optional
 * filter are shared by every listener one source creates.
 */
package com.garletia.mmc.agent.tracking.event;

import com.garletia.mmc.agent.service.impl.ApplicationServiceImpl;
import com.garletia.mmc.agent.tracking.event.notification.transformers.Transformer;
import com.garletia.mmc.agent.util.MuleContextHelper;
import com.garletia.mmc.agent.v3.service.ApplicationService;
import com.garletia.mmc.agent.v3.tracking.event.Event;
import com.garletia.mule.tracking.event.EventMessageProcessor;
import com.garletia.mule.tracking.event.EventNotificationListener;
import com.garletia.mule.tracking.event.TransactionMessageProcessor;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.api.context.MuleContextAware;
import org.mule.api.context.notification.ComponentMessageNotificationListener;
import org.mule.api.context.notification.EndpointMessageNotificationListener;
import org.mule.api.context.notification.ExceptionNotificationListener;
import org.mule.api.context.notification.MessageProcessorNotificationListener;
import org.mule.api.context.notification.ServerNotification;
import org.mule.api.context.notification.ServerNotificationListener;
import org.mule.api.routing.filter.Filter;
import org.mule.context.notification.EndpointMessageNotification;
import org.mule.context.notification.MessageProcessorNotification;
import org.mule.context.notification.ServerNotificationManager;
import org.mule.module.launcher.DeploymentService;
import org.mule.module.launcher.DeploymentServiceAware;

public class ServerNotificationSource extends AbstractSource implements MuleContextAware, DeploymentServiceAware
{

    /**
     * Common body of the listeners below; each subclass only adds the Mule listener interface that
     * decides which notification types the notification manager delivers to it.
     */
    protected abstract class AbstractFiringNotificationListener implements ServerNotificationListener
    {

        /**
         * Name passed to fire with every event from this listener; null when registered outside
         * standalone mode.
         */
        private final String applicationName;

        public AbstractFiringNotificationListener(String applicationName)
        {
            this.applicationName = applicationName;
        }

        @Override
        public void onNotification(ServerNotification notification)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(new StringBuilder("Received <").append(notification).append(">").toString());
            }
            
            // Messages accepted by the filter are excluded from tracking
            if (filter != null)
            {
                // Only endpoint and message processor notifications are tested against the filter;
                // any other kind, such as an exception notification, always goes on to
                // createEvent.
                if (notification instanceof EndpointMessageNotification)
                {
                    MuleMessage message = EndpointMessageNotification.class.cast(notification).getSource();
                    if (filter.accept(message))
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug(new StringBuilder("Filtering <").append(notification).append(">").toString());
                        }
                        return;
                    }
                }
                else if(notification instanceof MessageProcessorNotification)
                {
                    // For message processor notifications the message is taken from the event that
                    // the notification carries as its source.
                    MuleMessage message = MessageProcessorNotification.class.cast(notification).getSource().getMessage();
                    if (filter.accept(message))
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug(new StringBuilder("Filtering <").append(notification).append(">").toString());
                        }
                        return;
                    }
                }
            }

            // A transformer may return null for a notification it does not track; such
            // notifications are dropped and no Source listener sees them.
            Event event = createEvent(notification);
            if (event == null)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(new StringBuilder("Skipping <").append(notification).append(">").toString());
                }
                return;
            }

            fire(applicationName, event);
        }

        /**
         * Transformers are tried in list order and the first whose applicable type is an instance
         * match wins, so a more specific transformer must come before a more general one; with no
         * match, or an empty list, an IllegalStateException escapes onNotification.
         */
        protected Event createEvent(ServerNotification notification)
        {
            for (Transformer<ServerNotification> transformer : transformers)
            {
                if (transformer.getApplicableType().isInstance(notification))
                {
                    return transformer.transform(notification);
                }
            }

            throw new IllegalStateException(new StringBuilder("None of <").append(transformers).append("> is applicable for <").append(notification)
                    .append(">").toString());
        }
    }

    /**
     * Implementing EventNotificationListener lets the notification manager route custom tracking
     * notifications to this listener; all behaviour is inherited.
     */
    public class CustomEventFiringNotificationListener extends AbstractFiringNotificationListener implements EventNotificationListener
    {

        public CustomEventFiringNotificationListener(String applicationName)
        {
            super(applicationName);
        }
    }

    /**
     * Receives exception notifications; these are never tested against the filter.
     */
    public class ExceptionEventFiringNotificationListener extends AbstractFiringNotificationListener implements ExceptionNotificationListener
    {

        public ExceptionEventFiringNotificationListener(String applicationName)
        {
            super(applicationName);
        }
    }

    public class EndpointMessageEventFiringNotificationListener extends AbstractFiringNotificationListener implements EndpointMessageNotificationListener
    {

        public EndpointMessageEventFiringNotificationListener(String applicationName)
        {
            super(applicationName);
        }

    }

    public class ComponentMessageEventFiringNotificationListener extends AbstractFiringNotificationListener implements ComponentMessageNotificationListener
    {

        public ComponentMessageEventFiringNotificationListener(String applicationName)
        {
            super(applicationName);
        }
    }

    public class MessageProcessorEventFiringNotificationListener extends AbstractFiringNotificationListener implements MessageProcessorNotificationListener
    {

        public MessageProcessorEventFiringNotificationListener(String applicationName)
        {
            super(applicationName);
        }

    }

    /**
     * Separate log category from the one in AbstractSource, so source-side and listener-delivery
     * logging can be configured apart.
     */
    protected static final Log logger = LogFactory.getLog("com.garletia.mmc.agent.tracking");
    /**
     * Shared by every listener this source creates; list order decides which transformer handles a
     * notification.
     */
    private final List<Transformer<ServerNotification>> transformers;
    private final ApplicationService applicationService;
    /**
     * Optional; when null, every notification goes straight to the transformers.
     */
    private final Filter filter;
    /**
     * Set by setMuleContext; initialize reads its configuration to choose between standalone and
     * single registration.
     */
    private MuleContext context;
    private DeploymentService deploymentService;

    /**
     * Creates a source without a filter, so no message is excluded from tracking.
     */
    public ServerNotificationSource(ApplicationService applicationService, List<Transformer<ServerNotification>> transformers)
    {
        this(applicationService, transformers, null);
    }
    
    public ServerNotificationSource(ApplicationService applicationService, List<Transformer<ServerNotification>> transformers, Filter filter)
    {
        this.applicationService = applicationService;
        this.transformers = transformers;
        this.filter = filter;
    }

    /**
     * Must run after setMuleContext, otherwise the context lookup here fails with
     * NullPointerException; standalone callbacks also pass the deployment service to
     * MuleContextHelper.
     */
    public final void initialize()
    {
        if (context.getConfiguration().isStandalone())
        {
            // Standalone mode needs the concrete ApplicationServiceImpl to receive add and remove
            // callbacks; any other ApplicationService implementation makes this cast throw
            // ClassCastException.
            ApplicationServiceImpl nativifiedApplicationService = ApplicationServiceImpl.class.cast(applicationService);
            ApplicationServiceImpl.ApplicationListener listener = new ApplicationServiceImpl.ApplicationListener()
            {

                @Override
                public void onApplicationAdded(String applicationName)
                {
                    // Saved so the calling thread's context class loader can be put back after
                    // registering.
                    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                    MuleContext applicationContext = MuleContextHelper.getContext(applicationName, context, deploymentService);
                    // Applications whose context cannot be resolved are logged and skipped rather
                    // than registered.
                    if (applicationContext == null)
                    {
                        if (logger.isWarnEnabled())
                        {
                            logger.warn(new StringBuilder("Failed to access context for <").append(applicationName).append(">").toString());
                        }
                        return;
                    }
                    
                    // Registration runs under the application's execution class loader, so any
                    // class loading it triggers resolves against that application.
                    Thread.currentThread().setContextClassLoader(applicationContext.getExecutionClassLoader());
                    try
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug(new StringBuilder("Registering <").append(applicationName).append(">").toString());
                        }
                        register(applicationName);
                    }
                    finally
                    {
                        // Restored in finally so a failure in register does not leave the callback
                        // thread bound to the application's loader.
                        Thread.currentThread().setContextClassLoader(classLoader);
                    }
                }

                @Override
                public void onApplicationRemoved(String applicationName)
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug(new StringBuilder("Unregistering <").append(applicationName).append(">").toString());
                    }
                    unregister(applicationName);
                }
            };
            nativifiedApplicationService.registerApplicationListener(listener);
        }
        else
        {
            // Outside standalone mode registration happens once, with a null application name that
            // every event fired by these listeners then carries.
            register(null);
        }
    }

    protected final boolean areDefaultEventsConfigured(MuleContext applicationContext)
    {
        // Looks up the enable-default-events configuration annotation in the EE tracking
        // namespace; a missing entry means default events are off.
        Set<Object> configuration = applicationContext.getConfigurationAnnotations().get(new QName("http://www.mulesoft.org/schema/mule/ee/tracking", "enable-default-events"));
        if (configuration == null)
        {
            return false;
        }
        else
        {
            // Any value whose text is "true" in any letter case enables default events; for
            // example values "false" and "TRUE" give true, while a lone "yes" gives false.
            for (Object object : configuration)
            {
                if (Boolean.valueOf(object.toString()))
                {
                    return true;
                }
            }
            return false;
        }
    }

    protected final boolean areCustomEventsConfigured(MuleContext applicationContext)
    {
        // Custom events count as configured when the registry holds at least one
        // EventMessageProcessor or TransactionMessageProcessor.
        if (applicationContext.getRegistry().lookupByType(EventMessageProcessor.class).isEmpty() 
                && applicationContext.getRegistry().lookupByType(TransactionMessageProcessor.class).isEmpty())
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Adds nothing when neither default nor custom events are configured; otherwise adds endpoint,
     * message processor, component and exception listeners, plus the custom-event listener only
     * when custom events are configured. For example, an application with an EventMessageProcessor
     * but no annotation gets all five listeners, and one with only the annotation gets four.
     */
    protected final void register(String applicationName)
    {
        MuleContext applicationContext = MuleContextHelper.getContext(applicationName, context, deploymentService);
        ServerNotificationManager notificationManager = applicationContext.getNotificationManager();
        boolean enablesDefaultEvents = areDefaultEventsConfigured(applicationContext);
        boolean enablesCustomEvents = areCustomEventsConfigured(applicationContext);
        
        if (!enablesDefaultEvents && !enablesCustomEvents)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("No tracking events configured. Do not register ");
            }
            return;
        }
        else
        {
            notificationManager.addListener(new EndpointMessageEventFiringNotificationListener(applicationName));
            notificationManager.addListener(new MessageProcessorEventFiringNotificationListener(applicationName));
            notificationManager.addListener(new ComponentMessageEventFiringNotificationListener(applicationName));
        }
        
        if (enablesCustomEvents)
        {
            notificationManager.addListener(new CustomEventFiringNotificationListener(applicationName));
        }
        // Reached only when at least one kind of tracking is enabled, so the exception listener
        // accompanies every non-empty registration.
        notificationManager.addListener(new ExceptionEventFiringNotificationListener(applicationName));
    }

    protected void unregister(String applicationName)
    {}

    /**
     * Root context used by initialize and passed to MuleContextHelper to resolve each
     * application's context.
     */
    @Override
    public void setMuleContext(MuleContext context)
    {
        this.context = context;
    }

    @Override
    public void setDeploymentService(DeploymentService deploymentService)
    {
        this.deploymentService = deploymentService;
    }
    
}
