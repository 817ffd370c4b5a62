/*
 * Registers the business-event tracking tab with the page manager, and gives the tab's panels the
 * shared constants and the RPC proxy. initialize must run first: it stores the galaxy and records
 * the tab index that the getters return. TrackingPanel builds its content only on first show,
 * placing the search panel in the first tab of a nested tab panel.
 */
package com.garletia.mmc.client.tracking;

import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.TabPanel;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.garletia.mmc.client.ui.TrackingConstants;

import org.mule.galaxy.web.client.Galaxy;
import org.mule.galaxy.web.client.GalaxyModule;
import org.mule.galaxy.web.client.PageManager;
import org.mule.galaxy.web.client.ui.panel.AbstractErrorShowingLayoutContainer;

/**
 * The business-event tracking tab: a search over the tracked transactions, whose details open in tabs of their
 * own beside the search.
 */
public class TrackingModule implements GalaxyModule {

    /**
     * Created once for the class through GWT.create and shared by every instance and panel.
     */
    private static final TrackingConstants constants = GWT.create(TrackingConstants.class);

    private Galaxy galaxy;
    private RemoteTrackingServiceAsync service;
    private int tabIndex;

    public void initialize(Galaxy galaxy) {
        this.galaxy = galaxy;

        PageManager pageManager = galaxy.getPageManager();
        // The returned index is kept, and the page is registered under the same "tracking" token
        // with that index.
        tabIndex = pageManager.createTab(constants.tabName(), "tracking", constants.tabTooltip(), "TAB_HEADER_TRACKING_ID");
        pageManager.createPageInfo("tracking", new TrackingPanel(), tabIndex);
    }

    public Galaxy getGalaxy() {
        return galaxy;
    }

    public int getTabIndex() {
        return tabIndex;
    }

    public TrackingConstants getConstants() {
        return constants;
    }

    public RemoteTrackingServiceAsync getService() {
        // The proxy is created on first request and reused afterwards. Its entry point is
        // "../handler/tracking.rpc", resolved against the module base URL.
        if (service == null) {
            service = (RemoteTrackingServiceAsync) GWT.create(RemoteTrackingService.class);
            ((ServiceDefTarget) service).setServiceEntryPoint(GWT.getModuleBaseURL() + "../handler/tracking.rpc");
        }
        return service;
    }

    /** The page of the tab: messages, then the tabs (the search first, the transactions' details after it). */
    private class TrackingPanel extends AbstractErrorShowingLayoutContainer {

        private boolean created;

        @Override
        public void doShowPage() {
            // Later shows return at once, keeping the existing tabs and their state instead of
            // building a second tab panel.
            if (created) {
                return;
            }
            created = true;

            TabPanel tabPanel = new TabPanel();
            tabPanel.setAutoHeight(true);
            TabItem searchTab = new TabItem(constants.summaryHeader());
            searchTab.setId("EVENT_TRACKING_TAB_SEARCH_ID");
            searchTab.add(new TransactionsPanel(TrackingModule.this, tabPanel, this));
            tabPanel.add(searchTab);

            add(tabPanel);
            // Forces a layout so the tab panel added here is laid out.
            layout(true);
        }
    }
}
