package com.garletia.console.client.alert;

/**
 * Names of the properties an e-mail alert notification holds: what the mail sent for an alert says.
 */
public interface EmailAlertNotificationFormDefinitionConstants
{
    /**
     * Each value is the stored key for a notification property. Renaming one orphans values
     * already saved under it.
     */
    String TO = "to";
    String FROM = "from";
    String SUBJECT = "subject";
    String BODY = "body";
}
