/*
 * Column header keys whose display text comes from AlertHeaderConstants, looked up by each
 * constant's name, so NAME reads the "NAME" entry.
 */
package com.garletia.console.client.alert;

import com.google.gwt.core.client.GWT;
import com.garletia.console.client.AlertHeaderConstants;

public enum AlertHeader {
    DATE,
    DESCRIPTION,
    DESTINATION,
    NAME,
    SERVER,
    SERVER_OR_GROUP,
    SEVERITY,
    STATUS,
    SUMMARY,
    TYPE;

    private final AlertHeaderConstants alertHeaderConstants = GWT.create(AlertHeaderConstants.class);

    public String getName() {
        return alertHeaderConstants.getString(name());
    }
}
