/*
 * Shows every router of one flow, each as a collapsible section holding a RouterPanel, under a
 * toolbar. The toolbar can start or stop the checked endpoints and can reset router statistics.
 * doShowPage clears the view and requests the flow's routers. showRouters then rebuilds the
 * toolbar, the Start/Stop menu items and the routerPanels list from scratch. A selection listener
 * on each RouterPanel gathers the checked endpoints across all routers, enables or disables the
 * control button, and decides which of Start and Stop applies. Each successful start, stop or
 * reset calls doShowPage again, so the view is rebuilt from fresh server data rather than updated
 * in place.
 */
package com.garletia.mmc.client.flows.service.endpoint;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FieldSetDivider;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.mmc.Endpoint;
import com.garletia.mmc.Flow;
import com.garletia.mmc.Router;
import com.garletia.mmc.client.MmcModule;
import com.garletia.mmc.client.flows.FlowMenuPanel;
import com.garletia.mmc.client.ui.ServiceConstants;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.panel.AbstractFlowComposite;
import org.mule.galaxy.web.client.ui.panel.PaddedContentPanel;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class RoutersPanel extends AbstractFlowComposite {

    private MmcModule mmcModule;
    private Flow service;
    private FlowMenuPanel menuPanel;
    private ServiceConstants serviceStrings;
    /**
     * Holds the RouterPanels of the current load only. The selection helpers and the inbound check
     * iterate over it, so it must match what is on screen.
     */
    private List<RouterPanel> routerPanels = new ArrayList<RouterPanel>();
    /**
     * Created in showRouters; toggleControlEndpointsMenu dereferences it, so toggling is only
     * valid after showRouters has run.
     */
    private ToolbarButton controlBtn;
    /**
     * These two items are stored so the selection listener can enable one and disable the other,
     * according to the status of the checked endpoints.
     */
    private MenuItem startEndpointsItem;
    private MenuItem stopEndpointsItem;

    public RoutersPanel(FlowMenuPanel menuPanel, Flow service) {
        this.mmcModule = menuPanel.getMmcModule();
        this.service = service;
        this.menuPanel = menuPanel;
        this.serviceStrings = mmcModule.getServiceConstants();
    }

    /**
     * Builds a fresh Start/Stop menu and overwrites both item fields, so they always point at the
     * items of the latest toolbar.
     */
    private Menu createControlEndpointsMenu() {
        Menu menu = new Menu();
        startEndpointsItem = new MenuItem("Start");
        startEndpointsItem.setId("btn_endpoint_start");
        startEndpointsItem.addSelectionListener(new SelectionListener<MenuEvent>() {
            @Override
            public void componentSelected(MenuEvent menuEvent) {
                startEnpoints();
            }
        });
        menu.add(startEndpointsItem);

        stopEndpointsItem = new MenuItem("Stop");
        stopEndpointsItem.setId("btn_endpoint_stop");
        stopEndpointsItem.addSelectionListener(new SelectionListener<MenuEvent>() {
            @Override
            public void componentSelected(MenuEvent menuEvent) {
                stopEndpoints();
            }
        });
        menu.add(stopEndpointsItem);
        return menu;
    }

    @Override
    public void doShowPage() {
        // The old content is removed at once. New content appears only when showRouters runs on a
        // successful reply.
        panel.clear();
        menuPanel.getMmcModule()
                .getMmcService()
                .getRouters(service.getMuleTargetId(), service.getFlowId(),
                        new AbstractCallback<List<Router>>(menuPanel) {
                            public void onCallSuccess(List<Router> routers) {
                                showRouters(routers);
                            }

                        });
    }

    private void showRouters(List<Router> routers) {
        // Each load creates new RouterPanels. Without this clear, checks left in panels that were
        // already removed would still be counted and sent.
        routerPanels.clear();

        ContentPanel contentPanel = new PaddedContentPanel();

        Menu controlEndpointsMenu = createControlEndpointsMenu();

        ToolbarButtonBar tb = new ToolbarButtonBar();
        tb.add(new FillToolItem());

        controlBtn = new ToolbarButton("Control Endpoints");
        controlBtn.setMenu(controlEndpointsMenu);
        controlBtn.setToolTip(serviceStrings.services_Details_Endpoints_ControlEndpointBtn());
        tb.add(controlBtn);
        
        // A freshly built page has no checked endpoints, so the control button starts disabled.
        toggleControlEndpointsMenu(false);

        ToolbarButton unregisterBtn = new ToolbarButton("Reset Stats");
        unregisterBtn.setToolTip(serviceStrings.services_Details_Endpoints_ResetCol());
        // Resetting statistics is allowed only when the flow is manageable.
        unregisterBtn.setEnabled(service.isManageable());
        unregisterBtn.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
            @Override
            public void componentSelected(ToolbarButtonEvent ce) {
                resetStats();
            }
        });
        tb.add(unregisterBtn);

        contentPanel.add((Widget) tb);

        for (Router router : routers) {

            FieldSet routerFieldSet = new FieldSetDivider();
            routerFieldSet.setHeadingHtml(router.getName());
            routerFieldSet.setCollapsible(true);

            RouterPanel routerPanel = new RouterPanel(mmcModule, menuPanel, router);
            // The listener looks at the checks across all routers, not only at the panel that
            // fired, so one decision covers the whole page.
            routerPanel.addSelectedEndpointChangedListener(new SelectionChangedListener<BeanModel>() {
                @SuppressWarnings({"unchecked"})
                public void selectionChanged(SelectionChangedEvent<BeanModel> se) {
                    if (getAllSelectedEndpointIds().isEmpty()) {
                        toggleControlEndpointsMenu(false);
                        return;
                    }

                    // Both flags start true, and any endpoint can clear them. For example, one
                    // "started" and one "stopped" endpoint clear both flags and disable the
                    // button. Any other status value, such as "paused", also clears both.
                    boolean allStarted = true;
                    boolean allStopped = true;

                    for (Endpoint selectedEndpoint : getAllSelectedEndpoints()) {
                        if (!"started".equals(selectedEndpoint.getStatus())) {
                            allStarted = false;
                        }
                        if (!"stopped".equals(selectedEndpoint.getStatus())) {
                            allStopped = false;
                        }
                    }

                    if (!allStarted && !allStopped) {
                        toggleControlEndpointsMenu(false);
                        return;
                    }

                    // When the selection is uniform, the button is enabled only for a manageable
                    // flow. The Start and Stop items are still set below either way.
                    toggleControlEndpointsMenu(service.isManageable());

                    // All started: only Stop is offered. All stopped: only Start is offered.
                    if (allStarted) {
                        startEndpointsItem.disable();
                        stopEndpointsItem.enable();
                    }
                    if (allStopped) {
                        startEndpointsItem.enable();
                        stopEndpointsItem.disable();
                    }
                }
            });
            routerFieldSet.add((Widget) routerPanel);

            routerPanels.add(routerPanel);

            contentPanel.add((Widget) routerFieldSet);
        }

        contentPanel.layout(true);

        panel.add(contentPanel);

    }

    /**
     * Only the toolbar button is switched here; the Start and Stop items keep their last state.
     */
    private void toggleControlEndpointsMenu(boolean value) {
        controlBtn.setEnabled(value);
    }

    /**
     * Returns the IDs in the same order as getAllSelectedEndpoints: router by router, then in each
     * panel's selection order.
     */
    private List<String> getAllSelectedEndpointIds() {
        List<String> allSelectedEndpoints = new LinkedList<String>();
        for (Endpoint endpoint : getAllSelectedEndpoints()) {
            allSelectedEndpoints.add(endpoint.getId());
        }

        return allSelectedEndpoints;
    }

    /**
     * Concatenates each RouterPanel's checked endpoints in routerPanels order. The result is empty
     * when nothing is checked anywhere.
     */
    private List<Endpoint> getAllSelectedEndpoints() {
        List<Endpoint> allSelectedEndpoints = new LinkedList<Endpoint>();
        for (RouterPanel routerPanel : routerPanels) {
            for (Endpoint endpoint : routerPanel.getSelectedEndpoints()) {
                allSelectedEndpoints.add(endpoint);
            }
        }
        return allSelectedEndpoints;
    }

    /**
     * Returns true only when every router that has at least one checked endpoint is inbound.
     * Routers with no checks are ignored. When the result is false, an alert is shown and the
     * caller sends no request.
     */
    private boolean warnInboundEndpointsOnly() {
        boolean inboundOnly = true;
        for (RouterPanel routerPanel : routerPanels) {
            if ((routerPanel.getSelectedEndpoints().size() > 0) && (!routerPanel.getRouter().isInbound())) {
                inboundOnly = false;
            }
        }

        if (!inboundOnly) {
            Listener<MessageBoxEvent> listener = new Listener<MessageBoxEvent>() {
                public void handleEvent(MessageBoxEvent be) {

                }
            };

            MessageBox.alert("Cannot start/stop outbound endpoints",
                    "Outbound endpoints cannot be stopped. Please select only inbound endpoints.", listener);
        }

        return inboundOnly;
    }

    /**
     * Sends the IDs of every checked endpoint, across all routers, in one call. On success the
     * page is reloaded, and the rebuilt panels start with no checks.
     */
    private void startEnpoints() {
        if (warnInboundEndpointsOnly()) {
            List<String> selectedEndpoints = getAllSelectedEndpointIds();
            menuPanel
                    .getMmcModule()
                    .getMmcService()
                    .startEndpoints(service.getMuleTargetId(), service.getFlowId(), selectedEndpoints,
                            new AbstractCallback<Void>(menuPanel) {
                                public void onCallSuccess(Void empty) {
                                    doShowPage();
                                }
                            });
        }
    }

    /**
     * Works like starting, but asks the service to stop the same checked endpoint IDs, then
     * reloads on success.
     */
    private void stopEndpoints() {
        if (warnInboundEndpointsOnly()) {
            List<String> selectedEndpoints = getAllSelectedEndpointIds();
            menuPanel
                    .getMmcModule()
                    .getMmcService()
                    .stopEndpoints(service.getMuleTargetId(), service.getFlowId(), selectedEndpoints,
                            new AbstractCallback<Void>(menuPanel) {
                                public void onCallSuccess(Void empty) {
                                    doShowPage();
                                }
                            });
        }
    }

    /**
     * Clears the statistics for this flow's routers without asking for confirmation, then reloads
     * so each summary row shows the new counter values.
     */
    private void resetStats() {
        menuPanel.getMmcModule().getMmcService()
                .clearRouterStatistics(service.getMuleTargetId(), service.getFlowId(),
                        new AbstractCallback<Void>(menuPanel) {
                            public void onCallSuccess(Void empty) {
                                doShowPage();
                            }
                        });
    }

}
