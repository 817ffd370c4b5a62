/*
 * Base for application lifecycle events; it adds the application name to the server id held by the
 * parent event, and subclasses only pass both through.
 */
package com.garletia.mmc.application;

import com.garletia.common.server.AbstractServerEvent;

public class AbstractApplicationEvent extends AbstractServerEvent {

    private final String applicationName;

    public AbstractApplicationEvent(String serverId, String applicationName) {
        super(serverId);
        this.applicationName = applicationName;
    }

    public String getApplicationName() {
        return applicationName;
    }

}
