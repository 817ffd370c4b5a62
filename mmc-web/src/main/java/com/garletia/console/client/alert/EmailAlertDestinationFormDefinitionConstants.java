package com.garletia.console.client.alert;

/**
 * Names of the properties an e-mail alert destination holds; the console server reads them to send the mail.
 */
public interface EmailAlertDestinationFormDefinitionConstants
{
    /**
     * Each value is the stored key for a destination property. Saved values stay under the old key
     * if one is renamed.
     */
    String SERVER = "server";
    String PORT = "port";
    String SECURED = "secured";
    String USERNAME = "username";
    String PASSWORD = "password";
    String USE_SMTPS = "useSMTPS";
    String USE_STARTTLS = "useStartTLS";
}
