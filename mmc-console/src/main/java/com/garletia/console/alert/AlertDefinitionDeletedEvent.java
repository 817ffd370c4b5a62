/*
 * Galaxy event carrying the id of a deleted alert definition.
 */
package com.garletia.console.alert;

import org.mule.galaxy.event.GalaxyEvent;

public class AlertDefinitionDeletedEvent extends GalaxyEvent {
    
    private final String id;

    public AlertDefinitionDeletedEvent(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
    
}
