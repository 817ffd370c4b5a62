/*
 * Declares how alert definition types are looked up, all at once or by key, and how a renderer is
 * built for a given type name, alert definition and alert menu panel.
 */
package com.garletia.console.client.alert;

import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDefinitionType;
import com.garletia.console.client.alert.renderer.AbstractAlertTypeRenderer;

import java.util.Collection;

/**
 * Creates renderer for the different alert types.
 */
public interface AlertTypeRendererFactory
{
    AbstractAlertTypeRenderer createRenderer(String alertType, AlertDefinition item, AlertMenuPanel alertMenuPanel);
    Collection<AlertDefinitionType> getTypes();
    AlertDefinitionType getType(String key);
}
