/*
 * Builds a flow's endpoint grid each time the page is shown and loads that flow's endpoints from
 * the MMC service. The grid has a check column, a status column drawn from the Endpoint bean, and
 * columns for type, address, connector, routed count, synchronous, transaction and filtered. When
 * the user holds the ENDPOINT_CONTROL permission, start and stop buttons send the ids of the
 * checked endpoints. A successful start or stop runs doShowPage again, so the grid is rebuilt with
 * fresh data. Every remote call first fetches an XSRF token, and the service helper sets that
 * token on the service.
 */
package com.garletia.mmc.client.flows.service.endpoint;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.garletia.console.XSRFUtils;
import com.garletia.mmc.Endpoint;
import com.garletia.mmc.Flow;
import com.garletia.mmc.client.flows.FlowMenuPanel;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.ui.FlowConstants;
import com.garletia.mmc.client.util.MmcUIUtil;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.AbstractFlowComposite;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * The endpoints tab of a flow: the flow's endpoints with their status and routed messages; users allowed to
 * control endpoints can start and stop the selected ones.
 */
public class EndpointsPanel extends AbstractFlowComposite {

    private static final FlowConstants flowConstants = GWT.create(FlowConstants.class);
    private static final BeanModelFactory ENDPOINT_FACTORY = BeanModelLookup.get().getFactory(Endpoint.class);

    /**
     * Supplies the module, and through it the service and the permission check, and is the owner
     * passed to every callback.
     */
    private final FlowMenuPanel menuPanel;
    private final Flow flow;
    private ListStore<BeanModel> store;
    private Grid<BeanModel> grid;

    public EndpointsPanel(FlowMenuPanel menuPanel, Flow flow) {
        this.menuPanel = menuPanel;
        this.flow = flow;
    }

    @Override
    public void doShowPage() {
        super.doShowPage();

        // A new store and a new grid are made on every show, including the show that follows a
        // start or stop.
        store = new ListStore<BeanModel>();
        CheckBoxSelectionModel<BeanModel> selectionModel = new CheckBoxSelectionModel<BeanModel>();
        List<ColumnConfig> columns = new ArrayList<ColumnConfig>();
        columns.add(selectionModel.getColumn());
        // Its cells come from the whole Endpoint bean, so the status property name serves only as
        // the column's key.
        ColumnConfig status = new ColumnConfig("status", flowConstants.flows_Details_Endpoints_StatusCol(), 60);
        status.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
                                 ListStore<BeanModel> store, Grid<BeanModel> grid) {
                return MmcUIUtil.renderEndpointStatus((Endpoint) model.getBean());
            }
        });
        columns.add(status);
        columns.add(new ColumnConfig("type", flowConstants.flows_Details_Endpoints_TypeCol(), 100));
        columns.add(new ColumnConfig("address", flowConstants.flows_Details_Endpoints_AddressCol(), 250));
        columns.add(new ColumnConfig("connector", flowConstants.flows_Details_Endpoints_ConnectorCol(), 150));
        columns.add(new ColumnConfig("routedMessages", flowConstants.flows_Details_Endpoints_RoutedCol(), 80));
        columns.add(new ColumnConfig("synchronous", flowConstants.flows_Details_Endpoints_SynchronousCol(), 80));
        columns.add(new ColumnConfig("tx", flowConstants.flows_Details_Endpoints_TxCol(), 50));
        columns.add(new ColumnConfig("filtered", flowConstants.flows_Details_Endpoints_FilteredCol(), 60));

        grid = new BasicGrid<BeanModel>(store, new ColumnModel(columns));
        grid.setId("FLOW_ENDPOINTS_GRID_ID");
        grid.setSelectionModel(selectionModel);
        grid.addPlugin(selectionModel);
        // The address column takes the width left over by the fixed-width columns.
        grid.setAutoExpandColumn("address");

        // Without this permission the toolbar is never added, so there are no start or stop
        // buttons, though the check column still appears.
        if (menuPanel.getMmcModule().getGalaxy().hasPermission("ENDPOINT_CONTROL")) {
            ToolbarButtonBar toolbar = new ToolbarButtonBar();
            toolbar.add(new ToolbarButton(flowConstants.start(), new SelectionListener<ToolbarButtonEvent>() {
                @Override
                public void componentSelected(ToolbarButtonEvent ce) {
                    control(true);
                }
            }));
            toolbar.add(new ToolbarButton(flowConstants.stop(), new SelectionListener<ToolbarButtonEvent>() {
                @Override
                public void componentSelected(ToolbarButtonEvent ce) {
                    control(false);
                }
            }));
            // The toolbar is added before the grid so it sits above it.
            panel.add(toolbar);
        }
        panel.add(grid);

        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            public void onSuccess(XsrfToken xsrfToken) {
                // Endpoints are looked up by the flow's target and flow id; when the answer
                // arrives, the rows replace any held in the store.
                service(xsrfToken).getEndpoints(flow.getMuleTargetId(), flow.getFlowId(),
                    new AbstractCallback<List<Endpoint>>(menuPanel) {
                        @Override
                        protected void onCallSuccess(List<Endpoint> endpoints) {
                            store.removeAll();
                            store.add(ENDPOINT_FACTORY.createModel(endpoints));
                        }
                    });
            }
        });
    }

    /**
     * A start value of true starts the checked endpoints and false stops them; both use the same
     * ids and the same reload callback.
     */
    private void control(final boolean start) {
        final List<String> ids = new ArrayList<String>();
        for (BeanModel model : grid.getSelectionModel().getSelectedItems()) {
            ids.add(((Endpoint) model.getBean()).getId());
        }
        // With no row checked, no token is fetched and nothing is sent.
        if (ids.isEmpty()) {
            return;
        }
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            public void onSuccess(XsrfToken xsrfToken) {
                AbstractCallback<Void> callback = new AbstractCallback<Void>(menuPanel) {
                    @Override
                    protected void onCallSuccess(Void result) {
                        // Reloads the page so the status column shows the endpoints' new state.
                        doShowPage();
                    }
                };
                if (start) {
                    service(xsrfToken).startEndpoints(flow.getMuleTargetId(), flow.getFlowId(), ids, callback);
                } else {
                    service(xsrfToken).stopEndpoints(flow.getMuleTargetId(), flow.getFlowId(), ids, callback);
                }
            }
        });
    }

    /**
     * Gets the service from the module and sets the given token on it before returning it, so each
     * call carries the token fetched just before it.
     */
    private RemoteMmcServiceAsync service(XsrfToken xsrfToken) {
        RemoteMmcServiceAsync service = menuPanel.getMmcModule().getMmcService();
        ((HasRpcToken) service).setRpcToken(xsrfToken);
        return service;
    }
}
