/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.context.notification;

import org.mule.context.notification.ComponentMessageNotification;

public interface ComponentMessageNotificationListener<T extends ComponentMessageNotification> extends ServerNotificationListener<T>
{
}
