/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.config.builders;

import org.mule.api.MuleContext;
import org.mule.api.config.ConfigurationBuilder;
import org.mule.api.config.ConfigurationException;
import org.mule.api.context.notification.ServiceNotificationListener;
import org.mule.context.notification.ServerNotificationManager;
import org.mule.context.notification.ServiceNotification;

/**
 * Configures what every context has: the notification types its listeners get by default.
 */
public class DefaultsConfigurationBuilder implements ConfigurationBuilder
{
    @Override
    public void configure(MuleContext muleContext) throws ConfigurationException
    {
        ServerNotificationManager manager = muleContext.getNotificationManager();
        if (!manager.getInterfaceToTypes().containsKey(ServiceNotificationListener.class))
        {
            manager.addInterfaceToType(ServiceNotificationListener.class, ServiceNotification.class);
        }
    }
}
