/*
 * Header labels for logging out, the rights notice and the license.
 */
package com.garletia.console.client;

import com.google.gwt.i18n.client.Constants;

public interface GalaxyConstants extends Constants {

	String logOut();
    
    String rights();
    
    String license();
 
}
