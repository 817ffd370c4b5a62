/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api;

import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.mule.api.config.MuleConfiguration;
import org.mule.api.context.notification.ServerNotificationListener;
import org.mule.api.expression.ExpressionManager;
import org.mule.api.lifecycle.Lifecycle;
import org.mule.api.lifecycle.LifecycleManager;
import org.mule.api.registry.MuleRegistry;
import org.mule.context.notification.NotificationException;
import org.mule.context.notification.ServerNotificationManager;
import org.mule.management.stats.AllStatistics;

/**
 * One Mule application (or the runtime itself): its configuration, registry of
 * objects by name, notifications and statistics.
 */
public interface MuleContext extends Lifecycle
{
    MuleConfiguration getConfiguration();

    MuleRegistry getRegistry();

    ServerNotificationManager getNotificationManager();

    void registerListener(ServerNotificationListener<?> listener) throws NotificationException;

    void unregisterListener(ServerNotificationListener<?> listener);

    LifecycleManager getLifecycleManager();

    AllStatistics getStatistics();

    ExpressionManager getExpressionManager();

    ClassLoader getExecutionClassLoader();

    /**
     * Annotations given on the application's configuration, by name.
     */
    Map<QName, Set<Object>> getConfigurationAnnotations();
}
