/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.context.notification;

public interface ServerNotificationListener<T extends ServerNotification>
{
    void onNotification(T notification);
}
