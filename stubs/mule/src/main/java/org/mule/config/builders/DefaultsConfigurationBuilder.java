/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.config.builders;

import org.mule.api.MuleContext;
import org.mule.api.config.ConfigurationBuilder;
import org.mule.api.config.ConfigurationException;
import org.mule.api.context.notification.ServiceNotificationListener;
import org.mule.api.registry.RegistrationException;
import org.mule.context.notification.ServerNotificationManager;
import org.mule.context.notification.ServiceNotification;
import org.mule.module.management.agent.MuleContextMBeanAgent;

/**
 * Configures what every context has: the notification types its listeners get by default,
 * and its JMX view ({@link MuleContextMBeanAgent}).
 */
public class DefaultsConfigurationBuilder implements ConfigurationBuilder
{
    @Override
    public void configure(MuleContext muleContext) throws ConfigurationException
    {
        // Sets up only these two things; Mule's builder registers many more defaults.
        ServerNotificationManager manager = muleContext.getNotificationManager();
        if (!manager.getInterfaceToTypes().containsKey(ServiceNotificationListener.class))
        {
            manager.addInterfaceToType(ServiceNotificationListener.class, ServiceNotification.class);
        }
        if (muleContext.getRegistry().lookupObject(MuleContextMBeanAgent.NAME) == null)
        {
            try
            {
                muleContext.getRegistry().registerObject(MuleContextMBeanAgent.NAME, new MuleContextMBeanAgent());
            }
            catch (RegistrationException e)
            {
                throw new ConfigurationException(e);
            }
        }
    }
}
