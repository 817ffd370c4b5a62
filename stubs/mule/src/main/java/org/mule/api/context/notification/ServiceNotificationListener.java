/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.context.notification;

import org.mule.context.notification.ServiceNotification;

public interface ServiceNotificationListener<T extends ServiceNotification> extends ServerNotificationListener<T>
{
}
