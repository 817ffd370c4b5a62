/*
 * Defines the server-up alert type by supplying its type constant and help text to the shared
 * server alert renderer, adding no form fields of its own. It also answers true to the base class
 * hook that controls whether cluster nodes are included.
 */
package com.garletia.console.client.alert.renderer;

import com.google.gwt.core.client.GWT;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDefinitionType;
import com.garletia.console.client.AlertsConstants;
import com.garletia.console.client.alert.AlertMenuPanel;
import com.garletia.console.client.alert.AlertModule;

public class ServerUpAlertTypeRenderer extends AbstractServerAlertTypeRenderer {

    /**
     * Generated localized messages; only the server-up tip is read here.
     */
    private static final AlertsConstants alertsMessages = GWT.create(AlertsConstants.class);

    public ServerUpAlertTypeRenderer(AlertDefinition alert, AlertModule alertModule, AlertMenuPanel menuPanel) {
        super(alert, alertModule, menuPanel);
    }

    @Override
     public AlertDefinitionType defineAlertType() {
        return AlertDefinitionTypes.SERVER_UP;
    }

    @Override
    public String getHelpText() {
        return alertsMessages.serverUpTip();
    }

    @Override
    protected boolean includeClusterNodes() {
        return true;
    }
}
