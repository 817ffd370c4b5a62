/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package com.garletia.mule.tracking.event;

import org.mule.api.context.notification.ServerNotificationListener;

public interface EventNotificationListener<T extends EventNotification> extends ServerNotificationListener<T>
{
}
