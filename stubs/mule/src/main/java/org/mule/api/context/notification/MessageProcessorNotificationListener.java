/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.context.notification;

import org.mule.context.notification.MessageProcessorNotification;

public interface MessageProcessorNotificationListener<T extends MessageProcessorNotification> extends ServerNotificationListener<T>
{
}
