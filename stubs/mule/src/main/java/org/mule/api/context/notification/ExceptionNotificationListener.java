/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.context.notification;

import org.mule.context.notification.ExceptionNotification;

public interface ExceptionNotificationListener<T extends ExceptionNotification> extends ServerNotificationListener<T>
{
}
