/*
 * Supplies the license upload tip, where GWT Messages substitutes the duration argument into the
 * default text's {0} placeholder.
 */
package com.garletia.mmc.client.ui;

import com.google.gwt.i18n.client.Messages;

public interface AdministrationMessages extends Messages {
	/**
	 * The text is HTML with bold and link markup; a duration of 30 gives "beyond the 30-day trial
	 * period".
	 */
	@DefaultMessage("Browse to the location of your Mule license file, and then"
			+ " click <b>Submit</b>. A valid license file is required to use "
			+ "Mule ESB Enterprise beyond the {0}-day trial period. If you "
			+ "have not yet received your license file, "
			+ "<a href=\"http://www.vendor.example/contact\">contact MuleSoft"
			+ "</a>.")
	@Key("licenseTip")
	String licenseTip(int duration);
}
