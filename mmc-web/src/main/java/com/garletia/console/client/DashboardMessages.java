/*
 * Holds the quick-start help texts for alerts and users. Both defaults carry <i> tags, so they
 * show italics only when the caller renders them as HTML, and the keys use the fully qualified
 * LocalizableResource.Key annotation.
 */
package com.garletia.console.client;

import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;

public interface DashboardMessages extends Messages {
    @DefaultMessage("An <i>Alert</i> lets you see a summary list of SLA notifications and details about each SLA. Alerts not yet read are flagged for your attention")
    @LocalizableResource.Key("quickstart_Alerts")
    String quickstart_Alerts();

    @DefaultMessage("A <i>User</i> is an individual who can log in to the application. When you add users, you assign them roles to determine which permissions they have, such as granting certain users the Administrator role to allow them to manage users.")
    @LocalizableResource.Key("quickstart_Users")
    String quickstart_Users();
}
