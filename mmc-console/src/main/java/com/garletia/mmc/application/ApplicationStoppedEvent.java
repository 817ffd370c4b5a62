/*
 * Event fired after an application stop on a server returns normally.
 */
package com.garletia.mmc.application;

public class ApplicationStoppedEvent extends AbstractApplicationEvent {

    public ApplicationStoppedEvent(String serverId, String applicationName) {
        super(serverId, applicationName);
    }

}
