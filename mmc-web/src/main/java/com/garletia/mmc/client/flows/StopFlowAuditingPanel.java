/*
 * Lists the flows whose auditing is active and lets an administrator stop auditing for the checked
 * ones. The constructor builds one content panel with a toolbar and a checkbox grid. Each
 * doShowPage attaches that panel and reloads the grid: the loader's RPC proxy calls
 * getAuditedFlows, and a bean reader fills the store. Checking rows enables the Stop button.
 * Clicking it opens a confirmation, and a "yes" groups the checked rows by server and calls
 * stopAuditing, then reports any flows it could not stop and reloads.
 */
package com.garletia.mmc.client.flows;

import com.extjs.gxt.ui.client.data.BaseListLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.ListLoader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.garletia.console.client.AdministrationConstants;
import com.garletia.mmc.FlowId;
import com.garletia.mmc.MuleTargetId;
import com.garletia.mmc.ServerFlowId;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.web.client.admin.AdministrationPanel;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.AbstractFlowComposite;
import org.mule.galaxy.web.client.ui.panel.InlineHelpPanel;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class StopFlowAuditingPanel extends AbstractFlowComposite {

    private final AdministrationPanel parentAdminPanel;
    private final RemoteMmcServiceAsync mmcService;
    private final static AdministrationConstants adminConstants = GWT.create(AdministrationConstants.class);
    private CheckBoxSelectionModel<BeanModel> flowsSelectionModel;
    private ListLoader<ListLoadResult<ServerFlowId>> loader;
    private ToolbarButton stopFlowsBtn;
    /**
     * Built once in the constructor and added to the inherited panel again on every doShowPage.
     */
    private ContentPanel cp = null;

    public StopFlowAuditingPanel(AdministrationPanel parent, RemoteMmcServiceAsync mmcService) {
        this.parentAdminPanel = parent;
        this.mmcService = mmcService;
        createContentPanel();
    }

    @Override
    public void doShowPage() {
        super.doShowPage();
        panel.add(cp);
        // Reloading on each show keeps the grid current, and the selection listener updates the
        // button once the rows are replaced.
        loader.load();
    }

    private void createContentPanel() {
        cp = new ContentPanel(new FormLayout());
        cp.setHeadingHtml(adminConstants.flowsBeingAnalyzed());
        cp.setBodyBorder(false);
        cp.setAutoWidth(true);
        cp.addStyleName("x-panel-container-full");
        cp.setBodyStyleName("padded-panel");

        cp.setTopComponent(new InlineHelpPanel(adminConstants.stopFlowsTip(), -1));

        // The grid is built before the toolbar, and enableStopButton must come after createToolbar
        // because that method assigns stopFlowsBtn. Calling it earlier would hit a null field.
        Grid grid = createGrid();
        ToolbarButtonBar toolbar = createToolbar();

        enableStopButton(false);
        cp.add(toolbar);
        cp.add(grid);
    }

    /**
     * Turns the checked rows into a map of server target to flows. For example, rows (s1, appA,
     * f1), (s1, appB, f2) and (s2, appA, f1) give s1 mapped to [appA/f1, appB/f2] and s2 mapped to
     * [appA/f1]. Rows share a list only as far as MuleTargetId equality makes targets built from
     * the same serverId equal keys.
     */
    private void stopSelectedFlows() {
        Map<MuleTargetId, List<FlowId>> flowsToStop = new HashMap<MuleTargetId, List<FlowId>>();

        for (BeanModel checkedFlow : flowsSelectionModel.getSelectedItems()) {
            String serverId = (String) checkedFlow.get("serverId");
            // The bean reader exposes the nested flowId as its own BeanModel, so the application
            // and name are read from it rather than from the row.
            BeanModel flowId = (BeanModel) checkedFlow.get("flowId");
            String applicationName = (String) flowId.get("application");
            String flowName = (String) flowId.get("name");
            MuleTargetId server = MuleTargetId.standAloneInstance(serverId);

            List<FlowId> serverFlows = flowsToStop.get(server);
            if (serverFlows == null) {
                serverFlows = new ArrayList<FlowId>();
                flowsToStop.put(server, serverFlows);
            }
            serverFlows.add(new FlowId(applicationName, flowName));
        }
        // The returned list holds the flows that could not be stopped. The grid is reloaded
        // whether or not that list is empty, so stopped flows drop out of it.
        mmcService.stopAuditing(flowsToStop, null, true, new AbstractCallback<List<FlowId>>(parentAdminPanel) {
            protected void onCallSuccess(List<FlowId> result) {
                if (!result.isEmpty()) {
                    // Joins the flows' toString values with ", ", so [X, Y, Z] becomes "X, Y, Z"
                    // between the two localized message parts.
                    StringBuilder sb = new StringBuilder(result.get(0).toString());
                    for (int i = 1; i < result.size(); i++) {
                        sb.append(", ");
                        sb.append(result.get(i).toString());
                    }
                    parentAdminPanel.setMessage(adminConstants.flowsCouldNotBeStopped() + " " + sb.toString() + " " + adminConstants.flowsMayAlreadyBeStopped());
                }
                loader.load();
            }
        });
    }

    private void warnStopFlows() {


        Listener<MessageBoxEvent> listener = new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent ce) {
                Button btn = ce.getButtonClicked();

                // Only the button whose item id is "yes" starts the stop. Any other button, or
                // closing the box, leaves everything unchanged.
                if ("yes".equals(btn.getItemId())) {
                    stopSelectedFlows();
                }
            }
        };

        MessageBox.confirm(adminConstants.confirm(), adminConstants.stopSelectedFlows(), listener);
    }

    private void enableStopButton(boolean enable) {
        stopFlowsBtn.setEnabled(enable);
    }

    @SuppressWarnings("unchecked")
    private Grid createGrid() {

        // The load config is ignored, so every load fetches the full list of audited flows with no
        // paging.
        RpcProxy<List<ServerFlowId>> proxy = new RpcProxy<List<ServerFlowId>>() {
            protected void load(Object loadConfig,
                                AsyncCallback<List<ServerFlowId>> callback) {
                mmcService.getAuditedFlows(callback);
            }
        };

        // Raw types are used here and for the store and selection model, which is why the method
        // suppresses unchecked warnings. The reader wraps each ServerFlowId in a BeanModel so that
        // columns can address nested properties such as "flowId.name".
        loader = new BaseListLoader(proxy, new BeanModelReader());

        ListStore<BeanModel> flowsBeingAuditedStore = new ListStore(loader);

        List<ColumnConfig> columns = new ArrayList<ColumnConfig>();
        flowsSelectionModel = new CheckBoxSelectionModel();
        // Binding to the store makes the selection follow the store's contents when a reload
        // replaces the rows.
        flowsSelectionModel.bind(flowsBeingAuditedStore);
        flowsSelectionModel.addSelectionChangedListener(new SelectionChangedListener<BeanModel>() {

            public void selectionChanged(SelectionChangedEvent<BeanModel> se) {
                // The button is enabled exactly when at least one row is checked.
                enableStopButton(se.getSelection().size() > 0);
            }

        });

        // The checkbox column comes first, so the selection boxes sit at the left edge.
        columns.add(flowsSelectionModel.getColumn());

        ColumnConfig flowColumn = new ColumnConfig("flowId.name", adminConstants.flow(), 200);
        columns.add(flowColumn);

        ColumnConfig appColumn = new ColumnConfig("flowId.application", adminConstants.application(), 275);
        columns.add(appColumn);

        ColumnConfig serverColumn = new ColumnConfig("serverName", adminConstants.server(), 175);
        columns.add(serverColumn);        

        ColumnConfig userCountColumn = new ColumnConfig("userCount", adminConstants.userCount(), 100);
        columns.add(userCountColumn);        

        ColumnConfig lastStartedColumn = new ColumnConfig("lastStartedAsDate", adminConstants.lastStarted(), 250);
        columns.add(lastStartedColumn);        
        
        ColumnModel cm = new ColumnModel(columns);

        Grid grid = new BasicGrid(flowsBeingAuditedStore, cm);
        // The model is registered both as a plugin and as the grid's selection model, so the
        // checkbox column renders and also drives row selection.
        grid.addPlugin(flowsSelectionModel);
        grid.setSelectionModel(flowsSelectionModel);

        return grid;
    }

    private ToolbarButtonBar createToolbar() {

        ToolbarButtonBar toolbar = new ToolbarButtonBar();
        // The fill item takes up the free space and pushes the Stop button to the right end of the
        // bar.
        toolbar.add(new FillToolItem());

        stopFlowsBtn = new ToolbarButton();
        stopFlowsBtn.setText(adminConstants.stop());
        stopFlowsBtn.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
            @Override
            public void componentSelected(ToolbarButtonEvent ce) {
                // The button never stops flows directly; it always goes through the confirmation
                // dialog.
                warnStopFlows();
            }
        });
        toolbar.add(stopFlowsBtn);

        return toolbar;
    }
}
