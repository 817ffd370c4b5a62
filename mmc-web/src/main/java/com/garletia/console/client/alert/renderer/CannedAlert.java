package com.garletia.console.client.alert.renderer;

import com.garletia.console.alert.AlertDefinitionType;

/**
 * A class implementing this interface defines the Alerts that users will be
 * able to choose as their template.
 * 
 */
public interface CannedAlert {
    /**
     * @return the type of this canned alert.
     */
    AlertDefinitionType defineAlertType();
}
