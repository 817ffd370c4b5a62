/*
 * Event that wraps a raised alert and registers the alert's server id as the event's server id, so
 * server-based listeners can match it.
 */
package com.garletia.console.alert;

import com.garletia.common.server.AbstractServerEvent;

public class RaisedAlertEvent extends AbstractServerEvent {

    private RaisedAlert raisedAlert;
    
    public RaisedAlertEvent(final RaisedAlert raisedAlert) {
        super(raisedAlert.getServerId());
        this.raisedAlert = raisedAlert;
    }
    
    public RaisedAlert getRaisedAlert() {
        return raisedAlert;
    }
}
