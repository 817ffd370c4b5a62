/*
 * Customizes the base console application so that a logo click navigates to the servers history
 * token. The administration panel is taken unchanged from the superclass.
 */
package com.garletia.mmc.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.History;

import org.mule.galaxy.web.client.admin.AdministrationPanel;

public class Galaxy extends org.mule.galaxy.ee.web.client.Galaxy {

    @Override
    protected AdministrationPanel createAdministrationPanel() {
        AdministrationPanel admin = super.createAdministrationPanel();
        return admin;
    }


    @Override
    protected void onLogoClick(ClickEvent clickEvent) {
        History.newItem("servers");
    }
}
