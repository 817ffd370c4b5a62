/*
 * Maps a stored PortletDefinition to the portlet widget for its type, and exposes the portlet and
 * chart type catalogues passed in at construction. createRenderer compares the definition's type
 * id against five known types in turn and builds the matching portlet. It passes the definition's
 * server id to the server-scoped kinds and the chart type list to the charting kinds. The type
 * lookups delegate to the injected PortletDefinitionTypes.
 */
package com.garletia.console.client.dashboard.portlet;

import com.extjs.gxt.ui.client.util.Format;
import com.garletia.console.client.AbstractConsoleModule;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionType;
import com.garletia.console.portlet.PortletDefinitionTypes;

import java.util.Collection;

import org.mule.galaxy.ee.common.charts.ChartDefinitionType;
import org.mule.galaxy.ee.common.charts.ChartDefinitionTypes;

public abstract class BaseDashboardPortletFactory implements DashboardPortletFactory
{
    private final AbstractConsoleModule consoleModule;
    private final ChartDefinitionTypes chartDefinitionTypes;
    private final PortletDefinitionTypes portletDefinitionTypes;

    public BaseDashboardPortletFactory(AbstractConsoleModule consoleModule,
            PortletDefinitionTypes portletDefinitionTypes,
            ChartDefinitionTypes chartDefinitionTypes)
    {
        this.consoleModule = consoleModule;
        this.portletDefinitionTypes = portletDefinitionTypes;
        this.chartDefinitionTypes = chartDefinitionTypes;

    }

    public AbstractConsoleModule getConsoleModule()
    {
        return consoleModule;
    }

    public AbstractDashboardPortlet createRenderer(PortletDefinition portletDef)
    {
        // A null type makes the first equals call throw NullPointerException.
        String type = portletDef.getType();

        String serverId = portletDef.getServerId();

        // Global metric charting and global server health are built without the server id; the
        // other three receive it even when it is null.
        if (type.equals(PortletDefinitionTypes.GLOBAL_METRIC_CHARTING_PORTLET.getId()))
        {
            // Each portlet is given the static type constant, not a type looked up from
            // portletDefinitionTypes.
            return new MetricChartingPortlet(getConsoleModule(), portletDef,
                    PortletDefinitionTypes.GLOBAL_METRIC_CHARTING_PORTLET, getChartDefinitionTypes());
        }
        
        if (type.equals(PortletDefinitionTypes.RAISED_ALERTS_PORTLET.getId()))
        {
            return new RaisedAlertsPortlet(getConsoleModule(), portletDef, PortletDefinitionTypes.RAISED_ALERTS_PORTLET,
                    serverId);
        }
        if (type.equals(PortletDefinitionTypes.GLOBAL_SERVER_HEALTH_PORTLET.getId()))
        {
            return new ServerHealthPortlet(getConsoleModule(), portletDef,
                    PortletDefinitionTypes.GLOBAL_SERVER_HEALTH_PORTLET);
        }

        if (type.equals(PortletDefinitionTypes.SERVER_METRIC_CHARTING_PORTLET.getId()))
        {
            return new ServerMetricChartingPortlet(getConsoleModule(), portletDef,
                    PortletDefinitionTypes.SERVER_METRIC_CHARTING_PORTLET, getChartDefinitionTypes(), serverId);
        }
        if (type.equals(PortletDefinitionTypes.SERVER_OVERVIEW_STATUS_PORTLET.getId()))
        {
            return new ServerOverviewPortlet(getConsoleModule(), portletDef,
                    PortletDefinitionTypes.SERVER_OVERVIEW_STATUS_PORTLET, serverId);
        }

        // Any other id ends here, including one that the type registry lists but this method does
        // not handle. For example, type "x" gives the message "No renderer found for <x>".
        throw new IllegalArgumentException(Format.substitute("No renderer found for <{0}>",
            new Object[]{portletDef.getType()}));
    }

    
    public PortletDefinitionType getType(String typeId)
    {
        return portletDefinitionTypes.getType(typeId);
    }
        

    public Collection<PortletDefinitionType> getTypes()
    {
        return portletDefinitionTypes.getTypes();
    }

    public Collection<PortletDefinitionType> getDashboardMenuTypes()
    {
        return portletDefinitionTypes.getDashboardMenuTypes();
    }

    /**
     * Chart types from the injected registry, passed to both metric charting portlets.
     */
    protected final Collection<ChartDefinitionType> getChartDefinitionTypes()
    {
        return chartDefinitionTypes.getTypes();
    }
}
