/*
 * Declares one GWT message template that puts a service name into the favorite-indicator text.
 */
package com.garletia.mmc.client.ui;

import com.google.gwt.i18n.client.Messages;

public interface ServiceMessages extends Messages {
    
    @DefaultMessage("Indicates that Service {0} is a Favorite")
    @Key("services_Favorite")
    String services_Favorite(String name);

}
