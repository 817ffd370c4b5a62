package com.garletia.console.alert;

import java.util.List;

import org.mule.galaxy.Dao;

public interface AlertNotificationDao extends Dao<AlertNotification> {

    /**
     * Finds notifications pointing at the destination, so they can be reinstalled or uninstalled
     * when it changes.
     */
    List<AlertNotification> getReferencingAlertNotifications(AlertDestination notification);

    /**
    * Install an AlertNotification into the notification engine
    *
    * @param alertNotification the AlertNotification to configure
    */
    void install(AlertNotification alertNotification) throws Exception;

    /**
    * Uninstall an AlertNotification from the notification engine
    *
    * @param alertNotification the AlertNotification to uninstall
    */
    void uninstall(AlertNotification alertNotification) throws Exception;
}
