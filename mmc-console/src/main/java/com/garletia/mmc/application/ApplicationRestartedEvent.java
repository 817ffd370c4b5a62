/*
 * Event fired after an application restart on a server returns normally.
 */
package com.garletia.mmc.application;

public class ApplicationRestartedEvent extends AbstractApplicationEvent {

    public ApplicationRestartedEvent(String serverId, String applicationName) {
        super(serverId, applicationName);
    }

}
