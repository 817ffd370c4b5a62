package com.garletia.console.client.alert;

/**
 * Names of the properties an SNMP alert destination holds; the console server reads them to send the trap.
 */
public interface SNMPAlertDestinationFormDefinitionConstants
{
    /**
     * Each value is the stored key for an SNMP destination property. Renaming one orphans saved
     * values.
     */
    String OID = "oid";
    String LOCAL_ADDRESS = "localAddress";
    String TARGET_ADDRESS = "targetAddress";
    String VERSION = "version";
    String USER_NAME = "userName";
    String AUTHENTICATION_PASSWORD = "authenticationPassword";
    String PRIVACY_PASSPHRASE = "privacyPassphrase";
}
