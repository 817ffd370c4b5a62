/*
 * Same conversion as Events: a static helper that turns a notification's millisecond timestamp
 * into a new Calendar using the default time zone and locale.
 */
package com.garletia.mmc.agent.tracking.event.notification;

import java.util.Calendar;

import org.mule.api.context.notification.ServerNotification;

public final class ServerNotifications
{

    private ServerNotifications()
    {}

    public static Calendar extractTimestamp(ServerNotification notification)
    {
        Calendar timestamp = Calendar.getInstance();
        timestamp.setTimeInMillis(notification.getTimestamp());
        return timestamp;
    }
}
