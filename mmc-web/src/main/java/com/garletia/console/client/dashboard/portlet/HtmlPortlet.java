/*
 * A portlet with no data of its own to load: it passes its constructor arguments on to the base
 * dashboard portlet, names no required permission and does nothing when refreshed.
 */
package com.garletia.console.client.dashboard.portlet;

import com.garletia.console.client.AbstractConsoleModule;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionType;

public class HtmlPortlet extends AbstractDashboardPortlet implements ServerDashboardPortlet, DashboardPortlet {

	public HtmlPortlet(AbstractConsoleModule consoleModule, PortletDefinition portletDefinition, PortletDefinitionType portletDefinitionType, String serverId){
    	super(consoleModule, portletDefinition, portletDefinitionType, serverId);
    }

	/**
	 * This constructor leaves out the server id and uses the base class's matching constructor.
	 */
	public HtmlPortlet(AbstractConsoleModule consoleModule, PortletDefinition portletDefinition, PortletDefinitionType portletDefinitionType){
		super(consoleModule, portletDefinition, portletDefinitionType);
	}

	@Override
	public String getRequiredPermission() {
		return null;
	}

	@Override
	protected void doRefresh() {
		//Nothing to be done here.
	}
}
