/*
 * Supplies flow texts built from one argument each, which GWT Messages substitutes for {0};
 * flowsFrom("Favorite") yields "Favorite Flows".
 */
package com.garletia.mmc.client.ui;

import com.google.gwt.i18n.client.Messages;

public interface FlowMessages extends Messages {

	@DefaultMessage("Indicates that flow {0} is a Favorite")
	@Key("flows_Favorite")
	String flows_Favorite(String flow);

    @DefaultMessage("{0} Flows")
    @Key("flowsFrom")
    String flowsFrom(String flowCategory);

    @DefaultMessage("Control {0}")
    @Key("controlFlowType")
    String controlFlowType(String type);

}
