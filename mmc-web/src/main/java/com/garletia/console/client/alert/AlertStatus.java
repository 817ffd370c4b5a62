/*
 * Two alert states, Active and Disabled, each carrying the display name that getName returns.
 */
package com.garletia.console.client.alert;

public enum AlertStatus {
    ACTIVE("Active"), DISABLED("Disabled");
     
    private String status;
     
    AlertStatus(String status) {
        this.status = status;
    }
 
    public String getName() {
        return status;
    }
}
