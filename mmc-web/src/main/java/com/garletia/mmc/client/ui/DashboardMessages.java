/*
 * Extends the shared console DashboardMessages with a parameterized quickstart tip for registering
 * servers.
 */
package com.garletia.mmc.client.ui;

import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;

public interface DashboardMessages extends com.garletia.console.client.DashboardMessages {
	/**
	 * Because pending is a String, GWT Messages inserts it into {0} as is; "3" gives "3 server(s)
	 * to register". The text carries bold and italic HTML markup.
	 */
	@Messages.DefaultMessage("<b>Register Servers</b> --  A <i>Server</i> is a Mule "
		+ "instance that contains the Mule ESB Enterprise client. Servers are "
		+ "organized into groups. You have <b>{0} server(s) to register</b> "
		+ "(If you do not have multicasting enabled, this value will be zero; "
		+ "click here to add the servers manually).")
	@LocalizableResource.Key("quickstartServerTip")
	public String quickstartServerTip(String pending);
}
