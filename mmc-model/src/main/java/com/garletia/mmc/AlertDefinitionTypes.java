/*
 * Keeps a static, process-wide lookup of alert definition types by id. The static block fills it
 * once, when the class loads, with nine types. Three are declared here and six are imported as
 * constants from the renderer package's AlertDefinitionTypes, so both classes share those
 * instances. getTypes and getType only read the map, and nothing shown adds to it afterward.
 */
package com.garletia.mmc;

import static com.garletia.console.client.alert.renderer.AlertDefinitionTypes.JMX_ATTRIBUTE;
import static com.garletia.console.client.alert.renderer.AlertDefinitionTypes.LOG;
import static com.garletia.console.client.alert.renderer.AlertDefinitionTypes.LOW_MEMORY;
import static com.garletia.console.client.alert.renderer.AlertDefinitionTypes.SERVER_DOWN;
import static com.garletia.console.client.alert.renderer.AlertDefinitionTypes.SERVER_UP;
import static com.garletia.console.client.alert.renderer.AlertDefinitionTypes.URL_HEALTH;

import com.garletia.console.alert.AlertDefinitionType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class AlertDefinitionTypes
{
    public static final AlertDefinitionType CUSTOM_EXPRESSION = new AlertDefinitionType("CUSTOM_EXPRESSION", "Custom Expression");

    public static final AlertDefinitionType THREAD_POOL = new AlertDefinitionType("THREAD_POOL", "Thread Pool");

    public static final AlertDefinitionType EXCEPTION = new AlertDefinitionType("EXCEPTION", "Exception");

    /**
     * Keyed by each type's getId(); if two registered types returned the same id, the later put in
     * the static block would win.
     */
    private static Map<String, AlertDefinitionType> alertDefinitionTypes = new HashMap<String, AlertDefinitionType>();

    static
    {
        alertDefinitionTypes.put(CUSTOM_EXPRESSION.getId(), CUSTOM_EXPRESSION);
        alertDefinitionTypes.put(LOG.getId(), LOG);
        alertDefinitionTypes.put(SERVER_UP.getId(), SERVER_UP);
        alertDefinitionTypes.put(SERVER_DOWN.getId(), SERVER_DOWN);
        alertDefinitionTypes.put(THREAD_POOL.getId(), THREAD_POOL);
        alertDefinitionTypes.put(LOW_MEMORY.getId(), LOW_MEMORY);
        alertDefinitionTypes.put(URL_HEALTH.getId(), URL_HEALTH);
        alertDefinitionTypes.put(JMX_ATTRIBUTE.getId(), JMX_ATTRIBUTE);
        alertDefinitionTypes.put(EXCEPTION.getId(), EXCEPTION);
    }

    public static Collection<AlertDefinitionType> getTypes()
    {
        // This is a live view of the map's values in HashMap order, which need not match the
        // registration order above.
        return alertDefinitionTypes.values();
    }

    public static AlertDefinitionType getType(String id)
    {
        // Returns null when no type is registered under the id.
        return alertDefinitionTypes.get(id);
    }
}
