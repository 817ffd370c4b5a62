package com.garletia.console.client.server;

import com.garletia.console.client.alert.RaisedAlertsListPanel;

import org.mule.galaxy.web.client.ui.panel.AbstractFlowComposite;

/**
 * The details page of a server or a cluster. New raised alerts refresh the page's alerts tab.
 */
public abstract class AbstractServerInfoPanel extends AbstractFlowComposite {

    /** The alerts tab's list, or null when the page shows none. */
    public abstract RaisedAlertsListPanel getAlertsPanel();
}
