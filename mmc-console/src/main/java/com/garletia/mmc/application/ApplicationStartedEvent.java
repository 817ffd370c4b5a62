/*
 * Event fired after an application start on a server returns normally.
 */
package com.garletia.mmc.application;

public class ApplicationStartedEvent extends AbstractApplicationEvent {

    public ApplicationStartedEvent(String serverId, String applicationName) {
        super(serverId, applicationName);
    }

}
