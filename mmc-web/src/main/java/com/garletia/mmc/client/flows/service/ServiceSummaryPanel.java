/*
 * Shows the summary page of one service: its identity, audit state, event and queue counters with
 * four charts, and a toolbar for control, clearing stats and auditing. The parent drives it
 * through init, createCharts, populateSummaryTable, createFieldSets, createToolbarButtons,
 * updateWidgets and refresh. Those hooks share the label, chart and menu fields, so each field
 * must be assigned by its creating hook before a later hook reads it. The audit actions send a
 * one-service map to the MMC service. On success each one stores the new AuditStatus on the
 * Service, updates the menu items and redraws the panel.
 */
package com.garletia.mmc.client.flows.service;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FieldSetDivider;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.console.ConsoleGalaxy;
import com.garletia.mmc.AuditStatus;
import com.garletia.mmc.Flow;
import com.garletia.mmc.FlowId;
import com.garletia.mmc.MuleTargetId;
import com.garletia.mmc.Service;
import com.garletia.mmc.client.flows.FlowControlMenu;
import com.garletia.mmc.client.flows.FlowMenuPanel;
import com.garletia.mmc.client.flows.flowconstruct.FlowConstructSummaryPanel;
import com.garletia.mmc.client.ui.ServiceConstants;
import com.garletia.mmc.client.ui.charts.FlowErrorsChart;
import com.garletia.mmc.client.ui.charts.ServiceExecTimeChart;
import com.garletia.mmc.client.ui.charts.ServiceQueueChart;
import com.garletia.mmc.client.ui.charts.ServiceQueueSizeChart;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.charts.Chart;
import org.mule.galaxy.ee.common.charts.ChartContainer;
import org.mule.galaxy.web.client.ui.SmartLabel;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class ServiceSummaryPanel extends FlowConstructSummaryPanel
{
    private ServiceConstants serviceStrings;
    /**
     * One label per Service counter; each is created in init, placed by a field-set builder and
     * given its value in updateWidgets.
     */
    private SmartLabel executedEventsLabel;
    private SmartLabel executionErrorsLabel;
    private SmartLabel fatalErrorsLabel;
    private SmartLabel asyncEventsSentLabel;
    private SmartLabel asyncEventsReceivedLabel;
    private SmartLabel syncEventsSentLabel;
    private SmartLabel syncEventsReceivedLabel;
    private SmartLabel totalEventsReceivedLabel;
    private SmartLabel totalEventsSentLabel;
    private SmartLabel queuedEventsLabel;
    private SmartLabel maxQueueSizeLabel;
    private SmartLabel queueSizeLabel;
    private SmartLabel minExecutionTimeLabel;
    private SmartLabel maxExecutionTimeLabel;
    private SmartLabel avgExecutionTimeLabel;
    private SmartLabel totalExecutionTimeLabel;
    /**
     * Created in populateSummaryTable rather than init, so updateWidgets can only write to it
     * after the summary table has been populated.
     */
    private Label auditStatus;
    /**
     * Assigned by createAuditToolbarButton for every target type, so refresh and the control-menu
     * callbacks can toggle it even when it is left off the toolbar.
     */
    private ToolbarButton auditToolbar;
    /**
     * Enabled or disabled by setAuditStatus according to the current audit state.
     */
    private MenuItem captureItem;
    private MenuItem stopAuditItem;
    /**
     * Assigned in createCharts and wrapped in ChartContainers by the two field-set builders, so
     * createCharts must run before those builders.
     */
    private Chart serviceExecChart;
    private Chart serviceErrorsChart;
    private Chart serviceQueueChart;
    private Chart serviceQueueSizeChart;
    
    public ServiceSummaryPanel(FlowMenuPanel menuPanel, Service service) {
        super(menuPanel, service);
        // Supplies the control-button label and the audit button tooltip.
        this.serviceStrings = menuPanel.getMmcModule().getServiceConstants();
    }

    protected final Service getService() {
        return (Service)getFlow();
    }

    @Override
    protected void init() {
        super.init();
        // These labels must exist before any field set is built, because the field-set builders
        // add these same instances to their tables.
        executedEventsLabel = styleLabel(new SmartLabel());
        executionErrorsLabel = styleLabel(new SmartLabel());
        fatalErrorsLabel = styleLabel(new SmartLabel());
        asyncEventsSentLabel = styleLabel(new SmartLabel());
        asyncEventsReceivedLabel = styleLabel(new SmartLabel());
        syncEventsSentLabel = styleLabel(new SmartLabel());
        syncEventsReceivedLabel = styleLabel(new SmartLabel());
        totalEventsReceivedLabel = styleLabel(new SmartLabel());
        totalEventsSentLabel = styleLabel(new SmartLabel());
        queuedEventsLabel = styleLabel(new SmartLabel());
        maxQueueSizeLabel = styleLabel(new SmartLabel());
        queueSizeLabel = styleLabel(new SmartLabel());
        minExecutionTimeLabel = styleLabel(new SmartLabel());
        maxExecutionTimeLabel = styleLabel(new SmartLabel());
        avgExecutionTimeLabel = styleLabel(new SmartLabel());
        totalExecutionTimeLabel = styleLabel(new SmartLabel());
    }

    protected FlowControlMenu createFlowControlMenu(final ConsoleGalaxy galaxy) {
        // Wraps the standard control menu so that start, pause and stop also update the audit
        // button.
        return new FlowControlMenu(getFlow(), galaxy, getMmcService(), getErrorPanel())
        {

            public void onSuccessfulStart(List<FlowId> failed)
            {
                // Each callback receives the flows whose operation failed, and the audit button
                // changes only when this flow is not among them. After a start it follows
                // isActive; after a pause or stop it is disabled.
                if (!failed.contains(ServiceSummaryPanel.this.getFlow().getFlowId())) {
                    auditToolbar.setEnabled(ServiceSummaryPanel.this.getFlow().isActive());
                }
            }

            public void onSuccessfulPause(List<FlowId> failed)
            {
                if (!failed.contains(ServiceSummaryPanel.this.getFlow().getFlowId())) {
                    auditToolbar.setEnabled(false);
                }
            }

            public void onSuccessfulStop(List<FlowId> failed)
            {
                if (!failed.contains(ServiceSummaryPanel.this.getFlow().getFlowId())) {
                    auditToolbar.setEnabled(false);
                }
            }
        };
    }

    @Override
    protected List<Chart> createCharts(MuleTargetId muleTargetId, FlowId flowId) {
        // Keeps the inherited charts and adds four service charts, storing each in a field for
        // later placement by the field-set builders.
        List<Chart> charts = new LinkedList<Chart>(super.createCharts(muleTargetId, flowId));
        serviceExecChart = (new ServiceExecTimeChart(muleTargetId, flowId));
        serviceErrorsChart = (new FlowErrorsChart(muleTargetId, flowId));
        serviceQueueChart = (new ServiceQueueChart(muleTargetId, flowId));
        serviceQueueSizeChart = (new ServiceQueueSizeChart(muleTargetId, flowId));
        charts.add(serviceExecChart);
        charts.add(serviceErrorsChart);
        charts.add(serviceQueueChart);
        charts.add(serviceQueueSizeChart);
        return charts;
    }

    @Override
    protected void updateWidgets(Flow flow) {
        super.updateWidgets(flow);
        Service service = (Service)flow;
        // Copies each counter from the fresh Service into its label, after the superclass has
        // updated its own widgets.
        executedEventsLabel.setText(Long.valueOf(service.getEventsProcessed()));
        executionErrorsLabel.setText(Long.valueOf(service.getExecutionErrors()));
        fatalErrorsLabel.setText(Long.valueOf(service.getFatalErrors()));
        asyncEventsSentLabel.setText(Long.valueOf(service.getAsyncEventsSent()));
        asyncEventsReceivedLabel.setText(Long.valueOf(service.getAsyncEventsReceived()));
        syncEventsSentLabel.setText(Long.valueOf(service.getSyncEventsSent()));
        syncEventsReceivedLabel.setText(Long.valueOf(service.getSyncEventsReceived()));
        totalEventsReceivedLabel.setText(Long.valueOf(service.getTotalEventsReceived()));
        totalEventsSentLabel.setText(Long.valueOf(service.getTotalEventsSent()));
        queuedEventsLabel.setText(Long.valueOf(service.getQueuedEvents()));
        maxQueueSizeLabel.setText(Long.valueOf(service.getMaxQueueSize()));
        queueSizeLabel.setText(Integer.valueOf(service.getQueueSize()));
        minExecutionTimeLabel.setText(Long.valueOf(service.getMinExecutionTime()));
        maxExecutionTimeLabel.setText(Long.valueOf(service.getMaxExecutionTime()));
        avgExecutionTimeLabel.setText(Long.valueOf(service.getAvgExecutionTime()));
        totalExecutionTimeLabel.setText(Long.valueOf(service.getTotalExecutionTime()));
        // A null audit status is shown as "None", matching the initial text set in
        // populateSummaryTable.
        auditStatus.setText(service.getAuditStatus() != null ? service.getAuditStatus().toString() : "None");
    }

    @Override
    protected void refresh(Flow flow) {
        super.refresh(flow);
        // The audit button follows isManageable on every refresh. The menu items are then
        // realigned with the stored audit status, which is skipped when it is null.
        auditToolbar.setEnabled(flow.isManageable());
        if (getService().getAuditStatus() != null) {
            setAuditStatus(getService().getAuditStatus());
        }
    }

    @Override
    protected void populateSummaryTable(Flow flow, LayoutContainer container) {
        // Adds label/value pairs in order into the container the caller lays out. Empty endpoint
        // lists show "None" instead of an empty cell.
        Service service = (Service) flow;

        container.add(WidgetHelper.leftColumnLabel("Service Name:"));
        container.add(new Label(service.getFlowId().toString()));

        container.add(WidgetHelper.leftColumnLabel("Status:"));
        container.add(status);

        container.add(WidgetHelper.leftColumnLabel("Model:"));
        container.add(new Label(service.getModel()));

        container.add(WidgetHelper.leftColumnLabel("Component:"));
        container.add(new Label(WidgetHelper.noneIfNull(service.getComponentType())));

        container.add(WidgetHelper.leftColumnLabel("Inbound Endpoints:"));
        FlowPanel iep = new FlowPanel();
        for (String s : service.getInboundEndpoints()) {
            iep.add(new Label(s));
        }
        if (iep.getWidgetCount() == 0) {
            iep.add(new Label("None"));
        }
        container.add(iep);

        // The audit menu items are set to match the service's current status before the status
        // label is built from the same value.
        if (service.getAuditStatus() != null) {
            setAuditStatus(service.getAuditStatus());
        }
        
        auditStatus = new Label(service.getAuditStatus() != null ? service.getAuditStatus().toString() : "None");
        
        container.add(WidgetHelper.leftColumnLabel("Audit Status:"));
        container.add(auditStatus);

        container.add(WidgetHelper.leftColumnLabel("Outbound Endpoints:"));
        FlowPanel oep = new FlowPanel();
        for (String s : service.getOutboundEndpoints()) {
            oep.add(new Label(s));
        }
        if (oep.getWidgetCount() == 0) {
            oep.add(new Label("None"));
        }
        container.add(oep);
        
        // An empty label spanning two cells comes before the Description row, whose value spans
        // three cells.
        container.add(new Label(""), WidgetHelper.colspan(2));
        container.add(WidgetHelper.leftColumnLabel("Description:"));
        container.add(new Label(WidgetHelper.noneIfNull(service.getDescription())), WidgetHelper.colspan(3));
    }
    
    @Override
    protected List<FieldSet> createFieldSets() {
        // Replaces the superclass's field sets instead of extending them: only these two appear,
        // events first and queues second.
        List<FieldSet> fieldSets = new LinkedList<FieldSet>();
        fieldSets.add(createEventSummaryFieldSet());
        fieldSets.add(createQueueSummaryFieldSet());
        return fieldSets;
    }
    
    protected final FieldSet createEventSummaryFieldSet() {
        LayoutContainer container = new LayoutContainer();
        // Eight columns hold four label/value pairs per row. Row one has three pairs (6 cells)
        // plus a two-cell spacer, and row two has four pairs. Row three has two pairs (4 cells)
        // plus the four-cell spacer below. The chart row is 3 + 1 + 3 + 1 = 8.
        TableLayout layout = new TableLayout(8);
        layout.setCellPadding(4);
        layout.setCellSpacing(2);
        layout.setCellVerticalAlign(Style.VerticalAlignment.TOP);
        layout.setCellHorizontalAlign(Style.HorizontalAlignment.LEFT);
        container.setLayout(layout);
        
        container.add(WidgetHelper.leftColumnLabel("Executed Events:"));
        container.add(executedEventsLabel);

        container.add(WidgetHelper.leftColumnLabel("Executed Errors:"));
        container.add(executionErrorsLabel);
        
        container.add(WidgetHelper.leftColumnLabel("Fatal Errors:"));
        container.add(fatalErrorsLabel);
        container.add(WidgetHelper.newSpacer(), WidgetHelper.colspan(2));

        container.add(WidgetHelper.leftColumnLabel("Async Events Sent:"));
        container.add(asyncEventsSentLabel);

        container.add(WidgetHelper.leftColumnLabel("Async Events Received:"));
        container.add(asyncEventsReceivedLabel);

        container.add(WidgetHelper.leftColumnLabel("Sync Events Sent:"));
        container.add(syncEventsSentLabel);

        container.add(WidgetHelper.leftColumnLabel("Sync Events Received:"));
        container.add(syncEventsReceivedLabel);
        
        container.add(WidgetHelper.leftColumnLabel("Total Events Received:"));
        container.add(totalEventsReceivedLabel);

        container.add(WidgetHelper.leftColumnLabel("Total Events Sent:"));
        container.add(totalEventsSentLabel);
        
        container.add(WidgetHelper.newSpacer(), WidgetHelper.colspan(4));
        container.add(new ChartContainer(serviceExecChart), WidgetHelper.colspan(3));
        container.add(WidgetHelper.newSpacer());
        container.add(new ChartContainer(serviceErrorsChart), WidgetHelper.colspan(3));
        container.add(WidgetHelper.newSpacer());

        FieldSet eventFieldSet = new FieldSetDivider();
        eventFieldSet.setHeadingHtml("Events and Errors");
        eventFieldSet.setCollapsible(true);
        eventFieldSet.add(container);
        
        return eventFieldSet;
    }

    protected final FieldSet createQueueSummaryFieldSet() {
        LayoutContainer container = new LayoutContainer();
        // Uses the same eight-column grid. The first row is three pairs plus a two-cell spacer,
        // the second is four pairs, and the chart row again fills 3 + 1 + 3 + 1 cells.
        TableLayout layout = new TableLayout(8);
        layout.setCellPadding(4);
        layout.setCellSpacing(2);
        layout.setCellVerticalAlign(Style.VerticalAlignment.TOP);
        layout.setCellHorizontalAlign(Style.HorizontalAlignment.LEFT);
        container.setLayout(layout);
        
        container.add(WidgetHelper.leftColumnLabel("Queued Events:"));
        container.add(queuedEventsLabel);

        container.add(WidgetHelper.leftColumnLabel("Max. Queue Size:"));
        container.add(maxQueueSizeLabel);
        
        container.add(WidgetHelper.leftColumnLabel("Avg. Queue Size:"));
        container.add(queueSizeLabel);
        container.add(WidgetHelper.newSpacer(), WidgetHelper.colspan(2));

        container.add(WidgetHelper.leftColumnLabel("Min Execution Time:"));
        container.add(minExecutionTimeLabel);

        container.add(WidgetHelper.leftColumnLabel("Max Execution Time"));
        container.add(maxExecutionTimeLabel);

        container.add(WidgetHelper.leftColumnLabel("Avg Execution Time:"));
        container.add(avgExecutionTimeLabel);

        container.add(WidgetHelper.leftColumnLabel("Total Execution Time:"));
        container.add(totalExecutionTimeLabel);

        container.add(new ChartContainer(serviceQueueChart), WidgetHelper.colspan(3));
        container.add(WidgetHelper.newSpacer());
        container.add(new ChartContainer(serviceQueueSizeChart), WidgetHelper.colspan(3));
        container.add(WidgetHelper.newSpacer());

        FieldSet queueFieldSet = new FieldSetDivider();
        queueFieldSet.setHeadingHtml("Queues and Execution Time (ms)");
        queueFieldSet.setCollapsible(true);
        queueFieldSet.add(new FlowPanel());
        queueFieldSet.add(container);
        
        return queueFieldSet;
    }

    @Override
    protected List<ToolbarButton> createToolbarButtons() {
        List<ToolbarButton> toolbarButtons = new LinkedList<ToolbarButton>();
        
        // The control button is always first and the clear-stats button second. The audit button
        // is appended last and only for STANDALONE targets.
        toolbarButtons.add(createControlFlowToolbarButton("Service", serviceStrings.services_ControlServerBtn()));
        // The audit button is built before the target check so the auditToolbar field and its menu
        // items always exist.
        ToolbarButton auditButton = createAuditToolbarButton();
        toolbarButtons.add(createClearFlowStatsButton());
        
        if (MuleTargetId.TargetType.STANDALONE.equals(getFlow().getMuleTargetId().getTargetType())) {
            toolbarButtons.add(auditButton);
        }
        return toolbarButtons;
    }

    protected final ToolbarButton createAuditToolbarButton() {
        auditToolbar = new ToolbarButton("Audit");
        auditToolbar.setMenu(createAuditMenu());
        // Starts enabled only when the flow is manageable. Control-menu callbacks and refresh
        // change it later.
        auditToolbar.setEnabled(getFlow().isManageable());
        auditToolbar.setToolTip(serviceStrings.services_AuditBtn());
        return auditToolbar;
    }

    protected Menu createAuditMenu() {
        Menu menu = new Menu();
        
        // Each item's selection listener calls the matching audit action.
        captureItem = new MenuItem("Capture Batch");
        captureItem.setId("enable-audit");
        captureItem.addSelectionListener(new SelectionListener<MenuEvent>() {

            @Override
            public void componentSelected(MenuEvent ce) {
                startAudit();
            }
        });
        menu.add(captureItem);

        stopAuditItem = new MenuItem("Stop");
        stopAuditItem.setId("disable_audit");
        stopAuditItem.addSelectionListener(new SelectionListener<MenuEvent>() {

            @Override
            public void componentSelected(MenuEvent ce) {
                disableAudit();
            }
        });
        menu.add(stopAuditItem);
        return menu;
    }
    
    private Map<MuleTargetId, List<FlowId>> getServiceMap() {
        // The audit RPCs take a map from target to flow ids. Here it holds one entry mapping this
        // flow's target to a single-element list with this flow's id.
        Map<MuleTargetId, List<FlowId>> serviceMap = new HashMap<MuleTargetId, List<FlowId>>();
        serviceMap.put(getFlow().getMuleTargetId(), Arrays.asList(getFlow().getFlowId()));
        return serviceMap;
    }
    
    protected void startAudit() {
        // Requests capture of the next audit batch. On success it shows a message, marks the
        // status CAPTURING, which disables Capture and enables Stop, and redraws.
        getMmcService().captureNextAuditBatch(getServiceMap(), new AbstractCallback<List<FlowId>>(getErrorPanel()) {

            @Override
            public void onCallSuccess(List<FlowId> noResponse) {
                ServiceSummaryPanel.this.getErrorPanel().setMessage( "Started auditing service");
                setAuditStatus(AuditStatus.CAPTURING);
                drawPanel();
            }
        });
    }

    protected void pauseAudit() {
        // Requests a pause of auditing. On success it marks the status PAUSED, leaving both menu
        // items enabled, and redraws.
        getMmcService().pauseAuditing(getServiceMap(), new AbstractCallback<List<FlowId>>(getErrorPanel()) {

            @Override
            public void onCallSuccess(List<FlowId> noResponse) {
                ServiceSummaryPanel.this.getErrorPanel().setMessage( "Paused auditing service");
                setAuditStatus(AuditStatus.PAUSED);
                drawPanel();
            }
        });
    }

    protected void disableAudit() {
        // Requests that auditing stop. On success it marks the status DISABLED, so Capture is
        // enabled and Stop is disabled, and redraws.
        getMmcService().stopAuditing(getServiceMap(), null, true, new AbstractCallback<List<FlowId>>(getErrorPanel()) {

            @Override
            public void onCallSuccess(List<FlowId> noResponse) {
                ServiceSummaryPanel.this.getErrorPanel().setMessage( "Stopped auditing service");
                setAuditStatus(AuditStatus.DISABLED);
                drawPanel();
            }
        });
    }
    
    private void setAuditStatus(AuditStatus status) {
        // Writes the status into the Service first, so later refreshes and redraws read the new
        // value. It then sets the menu items, which must already have been created by
        // createAuditMenu.
        getService().setAuditStatus(status);
        
        switch (status) {
        case CAPTURING:
            captureItem.disable();
            stopAuditItem.enable();
            break;
        case PAUSED:
            captureItem.enable();
            stopAuditItem.enable();
            break;
        case DISABLED:
            captureItem.enable();
            stopAuditItem.disable();
            break;
        // Any other status leaves both menu items as they are.
        default:
        }
    }

    
}
