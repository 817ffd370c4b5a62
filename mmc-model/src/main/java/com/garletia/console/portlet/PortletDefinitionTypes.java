/*
 * Builds a registry of dashboard portlet definitions, keyed by id. The constructor registers the
 * six built-in definitions declared as constants below, each pairing a string id with a display
 * label. Subclasses can add more through registerPortletDefinition, which is protected and final.
 * Lookups return one definition by id, all of them, or only those whose id does not start with
 * "SERVER_", which is how the dashboard menu leaves out the server-scoped portlets.
 */
package com.garletia.console.portlet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the portlet definitions registered with this instance.
 */
public class PortletDefinitionTypes
{

    public static final String DEPLOYMENT_STATUS = "DEPLOYMENT_STATUS";

    public static final String RAISED_ALERTS = "RAISED_ALERTS";

    public static final String GLOBAL_SERVER_HEALTH = "GLOBAL_SERVER_HEALTH";

    public static final String GLOBAL_METRIC_CHARTING = "GLOBAL_METRIC_CHARTING";

    public static final String SERVER_OVERVIEW_STATUS = "SERVER_OVERVIEW_STATUS";

    public static final String SERVER_METRIC_CHARTING = "SERVER_METRIC_CHARTING";

    public static final PortletDefinitionType DEPLOYMENT_STATUS_PORTLET = new PortletDefinitionType(DEPLOYMENT_STATUS, "Deployment Status");

    public static final PortletDefinitionType RAISED_ALERTS_PORTLET = new PortletDefinitionType(RAISED_ALERTS, "Raised Alerts");

    public static final PortletDefinitionType GLOBAL_SERVER_HEALTH_PORTLET = new PortletDefinitionType(GLOBAL_SERVER_HEALTH, "Server Health");

    public static final PortletDefinitionType GLOBAL_METRIC_CHARTING_PORTLET = new PortletDefinitionType(GLOBAL_METRIC_CHARTING, "Server Metrics");

    public static final PortletDefinitionType SERVER_OVERVIEW_STATUS_PORTLET = new PortletDefinitionType(SERVER_OVERVIEW_STATUS, "Server Overview");

    /**
     * GLOBAL_METRIC_CHARTING_PORTLET uses the same "Server Metrics" label, so the two charting
     * definitions differ only by id.
     */
    public static final PortletDefinitionType SERVER_METRIC_CHARTING_PORTLET = new PortletDefinitionType(SERVER_METRIC_CHARTING, "Server Metrics");

    /**
     * This is an instance map, not a static one, so each registry starts with its own set of the
     * built-ins; as a HashMap it gives getTypes no defined order.
     */
    private final Map<String, PortletDefinitionType> PORTLET_DEFINITION_TYPES = new HashMap<String, PortletDefinitionType>();

    public PortletDefinitionTypes()
    {
        this.registerPortletDefinition(GLOBAL_METRIC_CHARTING_PORTLET);
        this.registerPortletDefinition(GLOBAL_SERVER_HEALTH_PORTLET);
        this.registerPortletDefinition(DEPLOYMENT_STATUS_PORTLET);
        this.registerPortletDefinition(RAISED_ALERTS_PORTLET);
        this.registerPortletDefinition(SERVER_OVERVIEW_STATUS_PORTLET);
        this.registerPortletDefinition(SERVER_METRIC_CHARTING_PORTLET);
    }

    protected final void registerPortletDefinition(final PortletDefinitionType portletDefinitionType)
    {
        // Registering a definition whose id is already present replaces the earlier entry, because
        // Map.put keeps one value per key.
        this.PORTLET_DEFINITION_TYPES.put(portletDefinitionType.getId(), portletDefinitionType);
    }

    public final Collection<PortletDefinitionType> getTypes()
    {
        // Returns the map's live values view rather than a copy, so definitions registered later
        // appear in it.
        return this.PORTLET_DEFINITION_TYPES.values();
    }

    public final PortletDefinitionType getType(final String id)
    {
        // Returns null for an id that was never registered.
        return this.PORTLET_DEFINITION_TYPES.get(id);
    }

    public final Collection<PortletDefinitionType> getDashboardMenuTypes()
    {
        final Collection<PortletDefinitionType> values = new ArrayList<PortletDefinitionType>();
        for (final PortletDefinitionType type : this.PORTLET_DEFINITION_TYPES.values())
        {
            // Tests only the start of the id, so GLOBAL_METRIC_CHARTING passes.
            // SERVER_OVERVIEW_STATUS and SERVER_METRIC_CHARTING are dropped, leaving four of the
            // six built-ins.
            if (!type.getId().startsWith("SERVER_")) values.add(type);
        }
        return values;
    }
}
