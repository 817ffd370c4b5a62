/*
 * Galaxy event carrying the saved AlertDefinition object itself, so listeners get the whole
 * definition and not just an id.
 */
package com.garletia.console.alert;

import org.mule.galaxy.event.GalaxyEvent;

public class AlertDefinitionSavedEvent extends GalaxyEvent {
    private final AlertDefinition definition;

    public AlertDefinitionSavedEvent(AlertDefinition definition) {
        this.definition = definition;
    }

    public AlertDefinition getDefinition() {
        return definition;
    }
}
