/*
 * Declares the localized administration label read through GWT's Constants mechanism.
 */
package com.garletia.mmc.client.ui;

import com.google.gwt.i18n.client.Constants;

public interface AdministrationConstants extends Constants {

	String globalSettings();
	
}
