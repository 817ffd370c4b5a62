package com.garletia.console.client.alert;

/**
 * Names of the properties an SNMP alert notification holds: the value the trap sent for an alert carries.
 */
public interface SNMPAlertNotificationFormDefinitionConstants
{
    /**
     * Stored key of the notification's trap value.
     */
    String VALUE = "value";
}
