/*
 * Contract for building portlet widgets from stored definitions and for listing the portlet types
 * the dashboard offers, including those in its menu.
 */
package com.garletia.console.client.dashboard.portlet;

import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionType;

import java.util.Collection;

public interface DashboardPortletFactory
{
    AbstractDashboardPortlet createRenderer(PortletDefinition portletDef);

    Collection<PortletDefinitionType> getTypes();
    
    PortletDefinitionType getType(String id);
    
    Collection<PortletDefinitionType> getDashboardMenuTypes();
}
