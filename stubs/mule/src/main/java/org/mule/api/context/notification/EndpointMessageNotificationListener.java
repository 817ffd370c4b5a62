/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.context.notification;

import org.mule.context.notification.EndpointMessageNotification;

public interface EndpointMessageNotificationListener<T extends EndpointMessageNotification> extends ServerNotificationListener<T>
{
}
