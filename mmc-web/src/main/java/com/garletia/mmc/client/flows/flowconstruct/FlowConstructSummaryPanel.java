/*
 * Renders the summary tab for one flow. It shows a four-column table of name, status and
 * description, an events field set with received-event counters and an events chart, and a toolbar
 * with a favorite star and, for users with the FLOW_CONTROL permission, flow control and
 * clear-stats buttons. The constructor creates the status widget and the charts through init.
 * showPage adds the toolbar on the first call only, redraws the table and starts a five-second
 * timer that refetches the flow and passes it to refresh. refresh replaces the stored flow, clears
 * errors, updates the control menu, counters and charts, and hidePage stops the timer.
 */
package com.garletia.mmc.client.flows.flowconstruct;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.WidgetComponent;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FieldSetDivider;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.console.ConsoleGalaxy;
import com.garletia.mmc.Flow;
import com.garletia.mmc.FlowId;
import com.garletia.mmc.MuleTargetId;
import com.garletia.mmc.client.MmcModule;
import com.garletia.mmc.client.flows.ClearFlowStatsButton;
import com.garletia.mmc.client.flows.FlowControlMenu;
import com.garletia.mmc.client.flows.FlowMenuPanel;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.ui.FlowConstants;
import com.garletia.mmc.client.ui.FlowMessages;
import com.garletia.mmc.client.ui.charts.FlowEventsChart;
import com.garletia.mmc.client.util.MmcUIUtil;

import java.util.LinkedList;
import java.util.List;

import org.mule.galaxy.ee.common.charts.Chart;
import org.mule.galaxy.ee.common.charts.ChartContainer;
import org.mule.galaxy.ee.common.util.CommonUIUtil;
import org.mule.galaxy.web.client.ui.SmartLabel;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.client.ui.panel.Showable;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.rpc.AbstractCallback;

/** 
 * Base class for Flow summary panels.
 */
public class FlowConstructSummaryPanel extends LayoutContainer implements Showable {

    // dependencies
    private MmcModule mmcModule;
    private RemoteMmcServiceAsync mmcService;
    private FlowMenuPanel menuPanel;
    private Flow flow;
    private Image favIcon;

    // other
    private static FlowConstants flowConstants;
    private static FlowMessages flowMessages;

    // Top level panels
    protected boolean firstShow;
    private FlowPanel summaryPanelWrapper;
    protected com.extjs.gxt.ui.client.widget.WidgetComponent status;

    // UI Elements
    private SmartLabel asyncEventsReceivedLabel;
    private SmartLabel syncEventsReceivedLabel;
    private SmartLabel totalEventsReceivedLabel;

    /**
     * Set by createCharts during init and wrapped by createEventsFieldSet, so it exists before the
     * first draw.
     */
    private Chart flowEventsChart;
    private List<Chart> allCharts;

    /**
     * Each run fetches the flow again by the stored flow's target and id and passes the result to
     * refresh. showPage schedules it every 5000 ms and hidePage cancels it.
     */
    private Timer flowRefreshTimer = new Timer() {

        public void run() {
            mmcModule.getMmcService().getFlow(flow.getMuleTargetId(), flow.getFlowId(),
                new AbstractCallback<Flow>(menuPanel) {

                    @Override
                    public void onCallSuccess(Flow flow) {
                        refresh(flow);
                    }

                });
        }
    };

    private FlowControlMenu flowControlMenu;

    public FlowConstructSummaryPanel(FlowMenuPanel menuPanel, Flow flow) {
        this.flow = flow;
        this.menuPanel = menuPanel;
        this.mmcModule = menuPanel.getMmcModule();
        this.mmcService = mmcModule.getMmcService();

        // Writes the shared static fields described above.
        flowConstants = mmcModule.getFlowConstants();
        flowMessages = mmcModule.getFlowMessages();

        this.flowControlMenu = createFlowControlMenu(mmcModule.getGalaxy());
        this.firstShow = true;
        setStyleAttribute("paddingRight", "15px");
        // Runs last because init reads the flow that was assigned above.
        init();
    }

    protected FlowControlMenu createFlowControlMenu(ConsoleGalaxy galaxy) {
        return new FlowControlMenu(flow, galaxy, mmcModule.getMmcService(), menuPanel);
    }

    protected final RemoteMmcServiceAsync getMmcService() {
        return mmcService;
    }

    protected final ErrorPanel getErrorPanel() {
        return menuPanel;
    }

    public final Flow getFlow() {
        return flow;
    }

    public void showPage(List<String> param) {
        if (firstShow) {
            Widget menu = createToolBar();
            add(menu);
        }

        // Redraws on every show, so a hidden and reshown tab reflects the stored flow before the
        // next timer tick.
        drawPanel();
        firstShow = false;
        flowRefreshTimer.scheduleRepeating(5000);
    }

    public void hidePage() {
        flowRefreshTimer.cancel();
    }

    protected void init() {
        summaryPanelWrapper = new FlowPanel();
        // The status widget is created once here; refreshes update it in place through
        // MmcUIUtil.updateFlowStatus.
        status = MmcUIUtil.renderFlowStatus(flow);
        allCharts = createCharts(flow.getMuleTargetId(), flow.getFlowId());
    }

    protected void populateSummaryTable(Flow flow, LayoutContainer summaryTable) {
        // The four-column table fills row by row: name label, name, status label and status make
        // the first row, and the description label plus a three-column value make the second.
        summaryTable.add(WidgetHelper.leftColumnLabel(flowConstants.flowName() + ":"));
        summaryTable.add(new Label(flow.getFlowId().toString()));

        summaryTable.add(WidgetHelper.leftColumnLabel(flowConstants.status() + ":"));
        summaryTable.add(status);

        summaryTable.add(WidgetHelper.leftColumnLabel(flowConstants.description() + ":"));
        summaryTable.add(new Label(WidgetHelper.noneIfNull(flow.getDescription())), WidgetHelper.colspan(3));
    }

    protected List<Chart> createCharts(MuleTargetId muleTargetId, FlowId flowId) {
        List<Chart> charts = new LinkedList<Chart>();
        flowEventsChart = new FlowEventsChart(muleTargetId, flowId);
        charts.add(flowEventsChart);

        return charts;
    }

    protected void refresh(Flow flow) {
        this.flow = flow;
        menuPanel.clearErrorMessage();
        // Lets the control menu reflect the new flow's state before the counters and charts
        // update.
        flowControlMenu.refreshSelection(flow);
        update(flow);
    }

    private void update(Flow flow) {
        // Reads this.flow rather than the argument; refresh assigns the field first and drawPanel
        // passes the field, so both are the same flow.
        updateWidgets(this.flow);
        CommonUIUtil.refreshCharts(allCharts);
    }

    protected void updateWidgets(Flow flow) {
        // Each counter is updated only if its label exists; a label that was never created stays
        // null and is skipped.
        MmcUIUtil.updateFlowStatus(flow, status);

        if (asyncEventsReceivedLabel != null) {
            asyncEventsReceivedLabel.setText(flow.getAsyncEventsReceived());
        }
        if (syncEventsReceivedLabel != null) {
            syncEventsReceivedLabel.setText(flow.getSyncEventsReceived());
        }
        if (totalEventsReceivedLabel != null) {
            totalEventsReceivedLabel.setText(flow.getTotalEventsReceived());
        }
    }

    protected void drawPanel() {
        // Removes the previous table before a new one is built from the current flow.
        summaryPanelWrapper.clear();

        LayoutContainer summaryTable = new LayoutContainer();
        summaryTable.setStyleName("padded-panel");
        TableLayout layout = new TableLayout(4);
        layout.setCellPadding(4);
        layout.setCellSpacing(2);
        layout.setCellVerticalAlign(Style.VerticalAlignment.TOP);
        layout.setCellHorizontalAlign(Style.HorizontalAlignment.LEFT);
        summaryTable.setLayout(layout);

        populateSummaryTable(flow, summaryTable);
        // Spans all four columns, so the field sets sit on their own row under the summary rows.
        summaryTable.add(renderFieldSetTables(), WidgetHelper.colspan(4));

        summaryPanelWrapper.add(summaryTable);
        add(summaryPanelWrapper);
        // Fills the new table's counters and refreshes the charts right away instead of waiting
        // for the timer.
        update(flow);
    }

    private LayoutContainer renderFieldSetTables() {
        LayoutContainer fieldSetWrapper = new LayoutContainer();
        for (FieldSet fieldSet : createFieldSets()) {
            fieldSetWrapper.add(fieldSet);
        }

        return fieldSetWrapper;
    }

    protected List<FieldSet> createFieldSets() {
        List<FieldSet> fieldSets = new LinkedList<FieldSet>();

        FieldSet eventsFieldsSet = createEventsFieldSet();
        fieldSets.add(eventsFieldsSet);
        return fieldSets;
    }

    protected FieldSet createEventsFieldSet() {
        LayoutContainer eventTable = new LayoutContainer();
        // Eight columns: the two counters fill four cells as label/value pairs, and the
        // four-column spacer completes the first row; the chart spanning three columns and a
        // spacer fill the next four cells.
        TableLayout layout = new TableLayout(8);
        layout.setCellPadding(4);
        layout.setCellSpacing(2);
        layout.setCellVerticalAlign(Style.VerticalAlignment.TOP);
        layout.setCellHorizontalAlign(Style.HorizontalAlignment.LEFT);
        eventTable.setLayout(layout);

        for (Widget summaryWidget : createEventsTableWidgets(flow)) {
            // The label text is the widget's title, which createEventsTableWidgets sets to the
            // localized name followed by ":".
            eventTable.add(WidgetHelper.leftColumnLabel(summaryWidget.getTitle()));
            eventTable.add(summaryWidget);
        }

        eventTable.add(WidgetHelper.newSpacer(), WidgetHelper.colspan(4));
        eventTable.add(new ChartContainer(flowEventsChart), WidgetHelper.colspan(3));
        eventTable.add(WidgetHelper.newSpacer());

        FieldSet eventFieldSet = new FieldSetDivider();
        eventFieldSet.setHeadingHtml(flowConstants.eventsReceived());
        eventFieldSet.setCollapsible(true);
        (eventFieldSet).add(eventTable);

        return eventFieldSet;
    }

    /**
     * Creates new label instances on each call and stores them in the fields, so later updates
     * write to the labels of the latest drawing.
     */
    protected final List<Widget> createEventsTableWidgets(Flow flow) {
        List<Widget> labels = new LinkedList<Widget>();

        this.asyncEventsReceivedLabel = styleLabel(new SmartLabel());
        asyncEventsReceivedLabel.setTitle(flowConstants.asyncEventsReceived() + ":");
        labels.add(asyncEventsReceivedLabel);

        this.syncEventsReceivedLabel = styleLabel(new SmartLabel());
        syncEventsReceivedLabel.setTitle(flowConstants.syncEventsReceived() + ":");
        labels.add(syncEventsReceivedLabel);

        return labels;
    }

    /** Toolbar with the favorite toggle and, if permitted, the flow control buttons. */

    protected ToolBar createToolBar() {
        ToolbarButtonBar menu = new ToolbarButtonBar();

        this.favIcon = new Image();
        // The click handler reads the flow field when clicked, so after a refresh it toggles the
        // latest flow object.
        favIcon.setUrl(MmcUIUtil.getFavoriteImage(flow.isFavorite()));
        favIcon.addClickHandler(new ClickHandler() {

            public void onClick(ClickEvent event) {
                setFavorite(flow);
            }
        });
        WidgetComponent imageWrapper = new WidgetComponent(favIcon);
        imageWrapper.setToolTip(flowMessages.flows_Favorite(flow.getFlowId().toString()));
        imageWrapper.setStyleName("clickable");
        imageWrapper.setStyleAttribute("paddingLeft", "5");

        menu.add(imageWrapper);

        menu.add(new FillToolItem());

        // Only show Flow Modification if user has permission.
        if (mmcModule.getGalaxy().hasPermission("FLOW_CONTROL")) {
            menu.add(createToolbarButtons());
        }

        return menu;
    }

    protected List<ToolbarButton> createToolbarButtons() {
        List<ToolbarButton> toolbarButtons = new LinkedList<ToolbarButton>();

        ToolbarButton controlBtn = createControlFlowToolbarButton(flowConstants.flow(),
            flowConstants.flow_ControlBtn());
        toolbarButtons.add(controlBtn);

        ToolbarButton clearBtn = createClearFlowStatsButton();
        toolbarButtons.add(clearBtn);
        return toolbarButtons;
    }

    protected final ToolbarButton createControlFlowToolbarButton(String flowType, String toolType) {
        ToolbarButton controlBtn = new ToolbarButton(flowMessages.controlFlowType(flowType));
        controlBtn.setMenu(flowControlMenu);
        controlBtn.setToolTip(toolType);
        // Enabled according to whether the flow was active when the toolbar was built; the toolbar
        // is built once per panel.
        controlBtn.setEnabled(getFlow().isActive());
        return controlBtn;
    }

    protected final ToolbarButton createClearFlowStatsButton() {
        return new ClearFlowStatsButton(flow, mmcService, flowConstants, menuPanel);
    }

    protected void setFavorite(final Flow flow) {
        @SuppressWarnings("unchecked")
        BeanModelFactory serviceFactory = BeanModelLookup.get().getFactory(Flow.class);
        // Sends the negated flag to the service; the local flow and the icon change only after the
        // call succeeds.
        Boolean favorite = flow.isFavorite();
        final String targetId = flow.getMuleTargetId().getId();
        final boolean isCluster = MuleTargetId.TargetType.CLUSTER.equals(flow.getMuleTargetId().getTargetType());
        getMmcService().setFavorite(targetId, isCluster, flow.getFlowId(), flow.getType(), !favorite,
            new AbstractCallback<Void>(getErrorPanel()) {

                @Override
                public void onCallSuccess(Void result) {
                    // Flips the flag on the flow that was captured at click time, then chooses the
                    // gold or white star from the new value.
                    flow.setFavorite(!favorite);
                    String favoritePath = flow.isFavorite() ? "images/star-gold.png" : "images/star-white.png";
                    favIcon.setUrl(favoritePath);

                    // Wraps the updated flow in a bean model so that the menu panel's favorites
                    // store receives it.
                    BeanModel model = serviceFactory.createModel(flow);
                    menuPanel.updateFavoriteStore(model);
                }
            });

    }

    /**
     * Adds the "cell-alt" style and returns the same label, so creation and styling can happen in
     * one expression.
     */
    protected static SmartLabel styleLabel(SmartLabel l) {
        l.addStyleName("cell-alt");
        return l;
    }

    public FlowConstants getFlowConstants() {
        return flowConstants;
    }
}
