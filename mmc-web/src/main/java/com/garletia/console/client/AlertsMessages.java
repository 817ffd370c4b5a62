/*
 * Alert screen messages with {0} placeholders; the two with defaults format an int count, while
 * the last three have no default and need a translation entry.
 */
package com.garletia.console.client;

import com.google.gwt.i18n.client.Messages;

public interface AlertsMessages extends Messages {
	@DefaultMessage("Would you like to select all {0} alerts?")
	@Key("selectAllAlertsPrompt")
	String selectAllAlertsPrompt(int pageSize);

	@DefaultMessage("All {0} alerts have been selected.")
	@Key("allAlertsSelected")
	String allAlertsSelected(int total);

	String cannotFindRendererFor(String alertType);

	String add(String itemName);

	String edit(String itemName);

}
