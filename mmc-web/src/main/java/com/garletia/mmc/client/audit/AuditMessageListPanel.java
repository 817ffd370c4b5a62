/*
 * Shows audit message summaries for a set of flows on one server in a sortable, filterable grid,
 * and keeps the grid current by polling. Each refresh sends every flow's last-received timestamp
 * from lastReceivedDate to the service. The callback stores the new timestamps and merges the
 * returned summaries into the store. Polling runs only while status is "refresh" and both flowIds
 * and serverId are set. Clicking a row loads that full message and passes it to the
 * onAuditMessageLoaded hook.
 */
package com.garletia.mmc.client.audit;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.store.Store;
import com.extjs.gxt.ui.client.store.StoreSorter;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.form.StoreFilterField;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.garletia.mmc.AuditMessageHolder;
import com.garletia.mmc.AuditMessageSummary;
import com.garletia.mmc.AuditMessages;
import com.garletia.mmc.FlowId;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.ui.FlowConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.mule.galaxy.ee.common.util.CommonUIUtil;
import org.mule.galaxy.web.client.ui.field.CompositeSearchStoreFilterField;
import org.mule.galaxy.web.client.ui.field.CompositeSearchStoreFilterField.Criteria;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.AbstractListPanel;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.client.ui.renderer.FauxLinkRenderer;
import org.mule.galaxy.web.client.ui.store.ExtendedListStore;
import org.mule.galaxy.web.client.ui.store.ListStoreMerger;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class AuditMessageListPanel extends AbstractListPanel<AuditMessageSummary> {
    public static final String PAGE_INFO_TOKEN = "audit/all";

    private FlowConstants flowMessages;
    private String serverId;
    private List<FlowId> flowIds;
    /**
     * Per-flow timestamp taken from the last poll result and sent back with the next poll for that
     * flow; a flow with no entry is sent as 0 by getLastReceived.
     */
    protected Map<FlowId, Long> lastReceivedDate;
    private final RemoteMmcServiceAsync mmcService;
    private ErrorPanel errorPanel;
    /**
     * Any value other than "refresh" makes refresh return at once, without touching the loading
     * indicator.
     */
    private String status = "refresh";

    public AuditMessageListPanel(RemoteMmcServiceAsync mmcService, ErrorPanel errorPanel) {
        // Passes 10000 and the shared error panel to the base list panel.
        super(10000, errorPanel);
        flowMessages = GWT.create(FlowConstants.class);

        this.mmcService = mmcService;
        this.errorPanel = errorPanel;
        lastReceivedDate = new HashMap<FlowId, Long>();
        setBorders(false);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    protected final String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    /**
     * Clears flowIds before the base page display, so a refresh during it finds no flows and only
     * stops the indicator. reset then empties the store and all timestamps, so flows must be
     * supplied again through setFlowIds.
     */
    public void doShowPage() {
        this.flowIds = null;
        super.doShowPage();
        reset();
    }

    protected ContentPanel createContentPanel() {
        ContentPanel panel = new ContentPanel();
        panel.setHeaderVisible(false);
        panel.setBodyBorder(false);
        panel.setBorders(false);
        return panel;
    }

    protected ExtendedListStore<BeanModel> createStore() {
        final ExtendedListStore<BeanModel> store = new ExtendedListStore<BeanModel>();
        store.setMonitorChanges(true);
        return store;
    }

    protected Grid<BeanModel> createGrid(final ListStore<BeanModel> store) {
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

        ColumnConfig id = new ColumnConfig("id", flowMessages.messageId(), 160);
        id.setRenderer(new FauxLinkRenderer());
        configs.add(id);

        ColumnConfig flow = new ColumnConfig("flow", flowMessages.flow(), 160);
        flow.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel bean, String property, ColumnData config, int rowIndex, int colIndex,
                    ListStore<BeanModel> serverListStore, Grid<BeanModel> serverGrid) {
                // Reads the name from the wrapped bean's FlowId rather than from a "flow" property
                // on the model.
                return ((AuditMessageSummary) bean.getBean()).getFlowId().getName();
            }
        });
        configs.add(flow);

        ColumnConfig application = new ColumnConfig("application", flowMessages.application(), 160);
        application.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel bean, String property, ColumnData config, int rowIndex, int colIndex,
                    ListStore<BeanModel> serverListStore, Grid<BeanModel> serverGrid) {
                return ((AuditMessageSummary) bean.getBean()).getFlowId().getApplication();
            }
        });
        configs.add(application);

        ColumnConfig processingTimeConfig = new ColumnConfig("processingTime", flowMessages.processingTime(), 120);
        processingTimeConfig.setRenderer(new GridCellRenderer<BeanModel>() {
            public String render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
                    ListStore<BeanModel> store, Grid<BeanModel> grid) {
                // Unboxes the Long property, so a null processing time would throw a
                // NullPointerException here.
                long processingTime = (Long) model.get(property);
                return CommonUIUtil.processingTimeToString(processingTime);
            }
        });
        configs.add(processingTimeConfig);

        configs.add(new ColumnConfig("prettyTimestamp", flowMessages.timeStamp(), 180));

        BasicGrid<BeanModel> grid = new BasicGrid<BeanModel>(store, new ColumnModel(configs));
        grid.setBorders(false);
        grid.setAutoExpandColumn("id");

        // Setup hyperlink behaviour
        grid.addListener(Events.CellClick, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent event) {
                GridEvent<?> gridEvent = (GridEvent<?>) event;
                // Fires for a click on any cell in the row, not only the id column; the row index
                // is resolved against this panel's store.
                BeanModel model = store.getAt(gridEvent.getRowIndex());
                AuditMessageSummary auditMessageSummary = model.getBean();
                onAuditMessageSummarySelected(auditMessageSummary.getFlowId(), auditMessageSummary.getId());
            }
        });
        // Ties on the sort property are broken by the nested "flowId.name" value, so rows with
        // equal timestamps still have a stable order. A null name on the first model would throw.
        grid.getStore().setStoreSorter(new StoreSorter<BeanModel>() {
            @Override
            public int compare(Store<BeanModel> store, BeanModel m1, BeanModel m2, String property) {

                int compare = super.compare(store, m1, m2, property);
                if (compare == 0) {
                    String f1 = (String) m1.get("flowId.name");
                    String f2 = (String) m2.get("flowId.name");
                    return f1.compareTo(f2);
                }
                return compare;
            }
        });
        // Combined with the sorter above, rows sort by ascending timestamp and then by flow name.
        grid.getStore().setDefaultSort("timestamp", Style.SortDir.ASC);

        // This later call replaces the "id" setting made above, so the timestamp column is the one
        // that expands.
        grid.setAutoExpandColumn("prettyTimestamp");
        return grid;
    }

    protected void onAuditMessageSummarySelected(FlowId flowId, String id) {
        mmcService.getAuditMessage(getServerId(), flowId, id, new AbstractCallback<AuditMessageHolder>(null) {
            @Override
            public void onCallSuccess(AuditMessageHolder message) {
                // A null holder means the message could not be loaded, so the user is alerted and
                // the hook is not called.
                if (message != null) {
                    onAuditMessageLoaded(message);
                } else {
                    MessageBox.alert("Alert", flowMessages.cannotLoadAuditMessage(), null);
                }
            }
        });
    }

    /**
     * Empty hook that receives the fully loaded message; subclasses override it to display the
     * message.
     */
    protected void onAuditMessageLoaded(AuditMessageHolder message) {
    }

    protected StoreFilterField<BeanModel> createFilter() {
        // Filters on the "application" property, whose model wraps a FlowId, by reducing it to the
        // application name so it can be matched as text.
        Criteria<BeanModel> applicationNameCriteria = new Criteria<BeanModel>("application", "application") {
            @Override
            protected String convertValue(BeanModel propertyValue) {
                return ((FlowId) propertyValue.getBean()).getApplication();
            }
        };

        Criteria<BeanModel> flowIdCriteria = new Criteria<BeanModel>("flowId") {
            @Override
            protected String convertValue(BeanModel propertyValue) {
                return ((FlowId) propertyValue.getBean()).getName();
            }
        };

        // The message id is matched by its plain property value, with no conversion.
        Criteria<BeanModel> idCriteria = new Criteria<BeanModel>("id");

        // All three criteria are combined in one search field over the same store.
        return new CompositeSearchStoreFilterField<BeanModel>(applicationNameCriteria, flowIdCriteria, idCriteria);
    }

    protected final List<FlowId> getFlowIds() {
        return flowIds;
    }

    /**
     * Replacing the flow list polls immediately, using whatever timestamps are already stored for
     * those flows.
     */
    public void setFlowIds(List<FlowId> flowIds) {
        this.flowIds = flowIds;
        refresh();
    }

    protected void fetch(int start, int count, AsyncCallback<PagingLoadResult<AuditMessageSummary>> callback) {
    }

    protected ListStoreMerger createStoreMerger(final ExtendedListStore<BeanModel> store) {
        return null;
    }

    /**
     * Shared factory that wraps AuditMessageSummary beans as BeanModels for the store.
     */
    private static final BeanModelFactory FACTORY = BeanModelLookup.get().getFactory(AuditMessageSummary.class);

    @Override
    protected void refresh() {
        if (!status.equals("refresh")) {
            return;
        }
        // Without flows or a server there is nothing to ask for. The indicator is stopped so it
        // does not keep spinning.
        if (flowIds == null || flowIds.isEmpty() || getServerId() == null) {
            stopLoadingIndicator();
            return;
        }

        // For example, if flow A last returned 1500 and flow B has never returned, the request is
        // {A: 1500, B: 0}.
        Map<FlowId, Long> request = new HashMap<FlowId, Long>();
        for (FlowId flowId : flowIds) {
            request.put(flowId, getLastReceived(flowId));
        }

        mmcService.getAuditMessages(getServerId(), request,
                new AbstractCallback<Map<FlowId, AuditMessages>>(errorPanel) {
                    @Override
                    protected void onCallSuccess(Map<FlowId, AuditMessages> result) {
                        stopLoadingIndicator();
                        List<AuditMessageSummary> summaries = new LinkedList<AuditMessageSummary>();
                        for (Entry<FlowId, AuditMessages> entry : result.entrySet()) {

                            FlowId flowId = entry.getKey();
                            AuditMessages messages = entry.getValue();
                            // Every flow in the result gets its timestamp updated, even when it
                            // returned no summaries.
                            setLastReceivedDate(flowId, messages.getLastReceivedDate());

                            summaries.addAll(messages.getMessageSummaries().getData());
                        }

                        if (!summaries.isEmpty()) {
                            // Models equal to rows already in the store are removed first.
                            // Summaries that come back again then replace the old rows instead of
                            // appearing twice.
                            List<BeanModel> models = FACTORY.createModel(summaries);
                            for (BeanModel model : models) {
                                if (getStore().contains(model)) {
                                    getStore().remove(model);
                                }
                            }

                            getStore().add(models);
                            // Commits the removals and additions together so the monitored store
                            // settles in a single step.
                            getStore().commitChanges();
                        }
                    }

                    @Override
                    protected void onCallFailure(Throwable caught) {
                        // Stops the indicator before the base callback reports the failure, so the
                        // spinner clears on error as well.
                        stopLoadingIndicator();
                        super.onCallFailure(caught);
                    }
                });
    }

    @Override
    public void reset() {
        // A reset empties both the grid and the timestamp map, so the next poll sends 0 for every
        // flow.
        clearAll();
    }

    public void clear(FlowId flowId) {
        // Removes only rows whose summary belongs to the given flow; rows of other flows keep
        // their place.
        for (BeanModel model : getStore().getAllModels()) {
            if (((AuditMessageSummary) model.getBean()).getFlowId().equals(flowId)) {
                getStore().remove(model);
            }
        }

        getStore().commitChanges();
        // Forgetting the flow's timestamp makes the next poll send 0 for that flow.
        resetLastReceivedDate(flowId);
    }

    public void clearAll() {
        // Timestamps are dropped together with the rows, so the map never refers to data the grid
        // no longer holds.
        resetAllLastReceivedDate();
        getStore().removeAll();
        getStore().commitChanges();
    }

    protected final long getLastReceived(FlowId flowId) {
        // Checks containsKey first because unboxing a missing value would throw; unknown flows get
        // 0.
        if (lastReceivedDate.containsKey(flowId)) {
            return lastReceivedDate.get(flowId);
        }
        return 0;
    }

    protected final void setLastReceivedDate(FlowId flowId, long lastReceivedDate) {
        // Overwrites any earlier value, so only the latest timestamp per flow is kept.
        this.lastReceivedDate.put(flowId, lastReceivedDate);
    }

    protected final void resetLastReceivedDate(FlowId flowId) {
        lastReceivedDate.remove(flowId);
    }

    protected final void resetAllLastReceivedDate() {
        lastReceivedDate.clear();
    }
}
