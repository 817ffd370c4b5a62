/*
 * Prepares the Mule context for the management agent during initialise. In a standalone runtime it
 * refuses to start unless an Enterprise marker class can be loaded. It then installs the silent
 * JettyLogger and puts the context's notification manager into dynamic mode. Finally, for four
 * listener interfaces it registers their notification type when the interface has no mapping yet.
 * setMuleContext must be called before initialise.
 */
package com.garletia.mmc.agent;

import java.util.Map;
import java.util.Set;

import org.eclipse.jetty.util.log.Log;
import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.api.context.notification.ComponentMessageNotificationListener;
import org.mule.api.context.notification.EndpointMessageNotificationListener;
import org.mule.api.context.notification.ExceptionNotificationListener;
import org.mule.api.context.notification.MessageProcessorNotificationListener;
import org.mule.api.context.notification.ServerNotification;
import org.mule.api.context.notification.ServerNotificationListener;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.context.notification.ComponentMessageNotification;
import org.mule.context.notification.EndpointMessageNotification;
import org.mule.context.notification.ExceptionNotification;
import org.mule.context.notification.MessageProcessorNotification;
import org.mule.context.notification.ServerNotificationManager;

public class MmcBootstrapper implements MuleContextAware, Initialisable
{
    protected MuleContext muleContext;

    @Override
    public void setMuleContext(MuleContext context)
    {
        this.muleContext = context;
    }
    
    protected final boolean isMuleEE()
    {
        try
        {
            // Only whether the class can be found matters; the loaded class is not used.
            Class.forName("org.mule.module.boot.LicenseHandler");
        }
        catch (ClassNotFoundException e)
        {
            // without this class the runtime is not Enterprise Edition
            return false;
        }
        return true;
    }
    
    public void initialise() throws InitialisationException
    {
        // The Enterprise check applies only to a standalone runtime; otherwise it is skipped.
        if (this.muleContext.getConfiguration().isStandalone())
        {
            // Fails with an unchecked IllegalStateException rather than an
            // InitialisationException.
            if (!isMuleEE()) throw new IllegalStateException("MMC Agent can only be used with Mule Enterprise.");
        }
        
        setupJettyLogging();
        
        ServerNotificationManager notificationManager = this.muleContext.getNotificationManager();
        
        // Dynamic notifications are switched on before the interface-to-type mappings below are
        // added.
        notificationManager.setNotificationDynamic(true);
        
        Map<Class<? extends ServerNotificationListener>, Set<Class<? extends ServerNotification>>> mapping = notificationManager.getInterfaceToTypes();
        
        // Each of the four mappings is added only when the interface has no entry yet, so existing
        // mappings are not changed and repeated initialise calls add nothing.
        if (!mapping.containsKey(ComponentMessageNotificationListener.class))
        {
            notificationManager.addInterfaceToType(ComponentMessageNotificationListener.class, ComponentMessageNotification.class);
        }
        
        if (!mapping.containsKey(EndpointMessageNotificationListener.class))
        {
            notificationManager.addInterfaceToType(EndpointMessageNotificationListener.class, EndpointMessageNotification.class);
        }
        
        if (!mapping.containsKey(ExceptionNotificationListener.class))
        {
            notificationManager.addInterfaceToType(ExceptionNotificationListener.class, ExceptionNotification.class);
        }
        
        if (!mapping.containsKey(MessageProcessorNotificationListener.class))
        {
            notificationManager.addInterfaceToType(MessageProcessorNotificationListener.class, MessageProcessorNotification.class);
        }
        
    }

    protected void setupJettyLogging()
    {
        // Leaves an already installed JettyLogger in place, so repeated initialise calls do not
        // replace it.
        if (!(Log.getLog() instanceof JettyLogger))
        Log.setLog(new JettyLogger());
    }
}
