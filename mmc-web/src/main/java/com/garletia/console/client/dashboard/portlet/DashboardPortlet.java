package com.garletia.console.client.dashboard.portlet;

import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionType;

/**
 * Define a panel that can be rendered as a portlet for the console.
 *
 */
public interface DashboardPortlet
{

    /**
     * Return the portlet type representing this portlet
     */
    PortletDefinitionType getPortletType();

    /**
     * Get the portlet configured by the user
     */
    PortletDefinition getPortletDefinition();

    /**
     * Default title for the portlet. Used when no name is set.
     *
     */
    String getDefaultPortletTitle();

    /**
     * Permission associated with this portlet; it has no description here, and the name is the
     * only guide.
     */
    String getRequiredPermission();

    /**
     * Refresh the portlet data
     */
    void refresh();

    /**
     * Render the entire portlet as any other panel.
     */
    void render();
}
