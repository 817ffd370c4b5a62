/*
 * Formats the trial expiry notice; daysLeft is inserted as given at {0}, so the caller chooses its
 * formatting.
 */
package com.garletia.console.client;

import com.google.gwt.i18n.client.Messages;

public interface GalaxyMessages extends Messages {

    @DefaultMessage("Your trial license will expire in {0} days")
	@Key("licenseExpire")
    String licenseExpire(String daysLeft);
}
