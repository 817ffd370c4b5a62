/*
 * Supplies the text saying a given permission cannot be changed, with the argument placed at {0}
 * and an English default.
 */
package com.garletia.console.client;

import com.google.gwt.i18n.client.Messages;

public interface AdministrationMessages extends
		Messages {
	
	/**
	 * @return translated "The {0} cannot be changed."
	 */
	@DefaultMessage("The {0} cannot be changed.")
	@Key("cannotChangePermissions")
	String cannotChangePermissions(String permission);

}
