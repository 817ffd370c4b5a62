/*
 * A GXT panel that searches tracked transactions one page at a time and opens a closable tab of
 * events for a chosen transaction. When the criteria panel validates, the search button is enabled
 * and the page size is set. The button passes a query to the proxy and loads the first page
 * through the paging loader, which fills the store shown by the grid and the local filter. Header
 * clicks pass the sort field and direction to the proxy for server-side sorting. Cell clicks fetch
 * the transaction's events through an XSRF-token call and show them in a new tab, one fetch at a
 * time.
 */
package com.garletia.mmc.client.tracking;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.DataReader;
import com.extjs.gxt.ui.client.data.LoadEvent;
import com.extjs.gxt.ui.client.data.Loader;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoader;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.Padding;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.TabPanel;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.StoreFilterField;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.layout.BoxLayout;
import com.extjs.gxt.ui.client.widget.layout.HBoxLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.console.XSRFUtils;
import com.garletia.mmc.Event;
import com.garletia.mmc.Query;
import com.garletia.mmc.TransactionSummary;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.ee.common.util.CommonUIUtil;
import org.mule.galaxy.web.client.ui.field.CompositeSearchStoreFilterField;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class TransactionsPanel extends LayoutContainer {

    final TrackingModule module;
    final TabPanel tabPanel;
    final ErrorPanel errorPanel;
    /**
     * Shared by the grid and the filter field; because it is built on the loader, each load
     * replaces its rows with the page that came back.
     */
    final ListStore<BeanModel> store;
    /**
     * Holds the current query and sort settings, which the loader reads each time it loads a page.
     */
    private final TransactionSummaryRcpProxy proxy;
    private final PagingLoader<PagingLoadResult<BeanModel>> loader;
    private final PagingToolBar toolBar;
    public static final int DEFAULT_PAGE_SIZE = 50;
    /**
     * Starts at 50 and is replaced by the criteria panel's page size on every validation; the
     * toolbar and the first-page load both use it.
     */
    private int pageSize = DEFAULT_PAGE_SIZE;

    public TransactionsPanel(final TrackingModule module, final TabPanel tabPanel,
            final ErrorPanel errorPanel) {
        this.module = module;
        this.tabPanel = tabPanel;
        this.errorPanel = errorPanel;

        proxy = new TransactionSummaryRcpProxy(this.module.getService());
        BeanModelReader reader = new TransactionSummaryListToBeanModelPagingReader();
        // The reader turns the proxy's result into paged BeanModel rows; the raw DataReader cast
        // only satisfies the loader's generic signature.
        loader = new BasePagingLoader<PagingLoadResult<BeanModel>>(proxy, (DataReader) reader);
        // Sorting is left to the server, through the sort fields that the header-click listener
        // sets on the proxy.
        loader.setRemoteSort(true);
        toolBar = new PagingToolBar(pageSize);
        toolBar.bind(loader);
        // Stays disabled until a load succeeds, because the Load listener is the only code that
        // enables it.
        toolBar.disable();

        store = new ListStore<BeanModel>(loader);

        // createSearchPanel registers listeners on the loader and toolbar, so it has to run after
        // they are built; the add order sets the layout: search panel, paging bar, filter bar,
        // grid.
        add(createSearchPanel());

        final Grid<BeanModel> summariesGrid = createSummariesTable();
        summariesGrid.setToolTip(this.module.getConstants().transactionDetailsToolTip());

        ToolBar buttonBar = new ToolBar();
        final StoreFilterField<BeanModel> filter = createFilter();
        // The grid's store is the same store, so the filter only narrows the rows of the page
        // already loaded and makes no server call.
        filter.bind((ListStore<BeanModel>) summariesGrid.getStore());
        buttonBar.add(filter);

        add(toolBar);
        add(buttonBar);
        add(summariesGrid);

        layout();
    }

    protected final RemoteTrackingServiceAsync getService() {
        return module.getService();
    }

    protected final StoreFilterField<BeanModel> createFilter() {
        // The id criterion uses extractId, so a summary with a custom id is matched on that and
        // not on its internal id.
        CompositeSearchStoreFilterField.Criteria<String> idCriterion = new CompositeSearchStoreFilterField.Criteria<String>("id") {
            @Override
            protected <T extends ModelData> String extractValue(T bean) {
                return extractId((TransactionSummary) ((BeanModel) bean).getBean());
            }
        };
        CompositeSearchStoreFilterField.Criteria<String> statusCriterion = new CompositeSearchStoreFilterField.Criteria<String>(
                "statusLabel", "status");
        CompositeSearchStoreFilterField.Criteria<String> applicationNameCriterion =
                new CompositeSearchStoreFilterField.Criteria<String>("applicationName", "application");

        return new CompositeSearchStoreFilterField<BeanModel>(idCriterion, statusCriterion,
                applicationNameCriterion);
    }

    protected final Widget createSearchPanel() {
        FieldSet searchPanel = new FieldSet();
        searchPanel.setHeadingHtml(module.getConstants().searchHeader());
        searchPanel.setWidth(620);

        final Button searchButton = new Button(module.getConstants().searchButtonLabel());
        searchButton.setId("EVENT_TRACKING_BUTTON_SEARCH_ID");
        // Stays disabled until the criteria panel reports valid input.
        searchButton.disable();

        final CriteriaPanel criteriaPanel = new CriteriaPanel(module, errorPanel,
                new CriteriaPanel.ValidationListener() {
                    public void onValidation(CriteriaPanel panel) {
                        // Each valid state copies the chosen page size into both the field and the
                        // toolbar, so later paging uses the same size as the first load.
                        pageSize = panel.getPageSize();
                        toolBar.setPageSize(pageSize);
                        searchButton.enable();
                    }

                    public void onInvalidation() {
                        searchButton.disable();
                    }
                });

        loader.addListener(Loader.Load, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent be) {
                // Validation is fired again here because the click handler disabled the search
                // button; this turns it back on once the results arrive.
                criteriaPanel.fireValidationIfMet();
                toolBar.enable();
                if (errorPanel != null) {
                    errorPanel.clearErrorMessage();
                }
            }
        });
        loader.addListener(Loader.LoadException, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent be) {
                LoadEvent le = (LoadEvent) ((Object) be);

                if (errorPanel != null) {
                    // For example, an exception with no message gives the loading text followed by
                    // " ()".
                    errorPanel.setMessage(module.getConstants().beCouldNotLoadData() + " ("
                                          + (le.exception.getMessage() != null ? le.exception.getMessage() : "")
                                          + ")");
                }
                // The paging bar is disabled after a failed load so no page is requested for that
                // query, and validation is fired again so the user can retry.
                toolBar.disable();
                criteriaPanel.fireValidationIfMet();
            }
        });

        searchButton.addSelectionListener(new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent event) {
                Query query = criteriaPanel.getQuery(0);
                // Disabled until the Load or LoadException listener re-fires validation, which
                // prevents a second search while one is running.
                searchButton.disable();
                store.removeAll();

                // The query must be on the proxy before load() is called, since the loader reads
                // it through the proxy; loading starts at offset 0 with the current page size.
                proxy.setQuery(query);
                loader.load(0, pageSize);
            }
        });

        HBoxLayout layout = new HBoxLayout();
        // Aligns the search button to the right edge of its row.
        layout.setPack(BoxLayout.BoxLayoutPack.END);
        layout.setPadding(new Padding(5));
        LayoutContainer searchButtonPanel = new LayoutContainer(layout);
        searchButtonPanel.add((Widget) searchButton);

        searchPanel.add((Widget) criteriaPanel);
        searchPanel.add((Widget) searchButtonPanel);

        return searchPanel;
    }

    protected final TabItem createDetailsTabItem(String title) {
        TabItem tabItem = new TabItem();
        tabItem.setText(title);

        tabItem.setClosable(true);
        return tabItem;
    }

    protected final Grid<BeanModel> createSummariesTable() {
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

        // Shows the custom id when one is present, otherwise the internal id, HTML-escaped.
        ColumnConfig nameConfig = new ColumnConfig("id", "Id", 220);
        nameConfig.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel model, String property, ColumnData config, int rowIndex,
                    int colIndex, ListStore<BeanModel> store, Grid<BeanModel> grid) {
                TransactionSummary summary = (TransactionSummary) model.getBean();

                return escapeHtml(extractId(summary));
            }
        });
        configs.add(nameConfig);

        ColumnConfig timestampConfig = new ColumnConfig("timestamp", "Timestamp", 170);
        timestampConfig.setDateTimeFormat(DateTimeFormat.getFormat("EEE MMM dd HH:mm:ss z y"));
        configs.add(timestampConfig);

        ColumnConfig processingTime = new ColumnConfig("processingTime", "Processing Time", 250);
        processingTime.setRenderer(new GridCellRenderer<BeanModel>() {
            public String render(BeanModel model, String property, ColumnData cd, int rowIndex,
                    int colIndex, ListStore<BeanModel> ls, Grid<BeanModel> grid) {
                // The value is unboxed to a primitive long, so this column expects a non-null Long
                // in the property.
                long processingTime = (Long) model.get(property);

                return CommonUIUtil.processingTimeMillisToString(processingTime);
            }
        });

        configs.add(processingTime);

        ColumnConfig applicationConfig = new ColumnConfig("applicationName", "Application", 200);
        applicationConfig.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel model, String property, ColumnData config, int rowIndex,
                    int colIndex, ListStore<BeanModel> store, Grid<BeanModel> grid) {
                Object value = model.get(property);

                // A null application name is returned as null, not as the text "null".
                return value == null ? null : escapeHtml(String.valueOf(value));
            }
        });
        configs.add(applicationConfig);

        ColumnConfig statusConfig = new ColumnConfig("statusLabel", "Status", 100);
        statusConfig.setRenderer(new GridCellRenderer<BeanModel>() {
            public String render(BeanModel model, String property, ColumnData config, int rowIndex,
                    int colIndex, ListStore<BeanModel> store, Grid<BeanModel> grid) {
                String status = (String) model.get(property);

                // Only the exact text "Completed" is shown in green; any other status, including
                // null, is shown in red, for example "Failed" becomes a bold red span.
                return "<span style='font-weight: bold;color:"
                       + ("Completed".equals(status) ? "green" : "red") + "'>" + escapeHtml(status) + "</span>";
            }
        });
        configs.add(statusConfig);

        ColumnModel model = new ColumnModel(configs);

        final BasicGrid<BeanModel> grid = new BasicGrid<BeanModel>(store, model);
        grid.setAutoExpandColumn("applicationName");

        grid.addListener(Events.CellClick, new Listener<BaseEvent>() {
            // There is one listener instance for the grid, so this flag covers every click and
            // allows only one details fetch at a time.
            private boolean processing = false;

            public boolean isProcessing() {
                return processing;
            }

            // A null message leaves the error panel as it is, an empty message clears it, and any
            // other text is shown in it.
            public void setProcessing(boolean processing, String msg) {
                this.processing = processing;
                if (msg != null) {
                    if (msg.isEmpty()) {
                        errorPanel.clearErrorMessage();
                    }
                    else {
                        errorPanel.setMessage(msg);
                    }
                }
            }

            public void handleEvent(BaseEvent baseEvent) {
                GridEvent<?> gridEvent = (GridEvent<?>) ((Object) baseEvent);
                // The clicked row index selects the bean from the store that backs the grid.
                final TransactionSummary summary = (TransactionSummary) store.getAt(gridEvent.getRowIndex()).getBean();
                final String tabTitle = extractId(summary);

                // see if it's already open...
                for (TabItem tab : tabPanel.getItems()) {
                    if (tab.getId().equals(summary.getId())) {
                        tabPanel.setSelection(tab);
                        return;
                    }
                }
                if (isProcessing()) {
                    return;
                }
                // The loading text is shown in the error panel for as long as the fetch runs.
                setProcessing(true, module.getConstants().loadingEventData());
                // An XSRF token is fetched first and set on the service before fetchDetails is
                // called, so the details request carries it.
                XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {

                    @Override
                    public void onSuccess(XsrfToken xsrfToken) {
                        final RemoteTrackingServiceAsync trackingService = getService();

                        ((HasRpcToken) trackingService).setRpcToken(xsrfToken);
                        trackingService.fetchDetails(summary.getId(),
                                new AbstractCallback<List<Event>>(errorPanel, 90000) {

                                    @Override
                                    public void onCallSuccess(List<Event> events) {
                                        try {
                                            // An empty result shows an alert and opens no tab; the
                                            // finally block still clears the busy flag and the
                                            // loading message.
                                            if (events.isEmpty()) {
                                                Window.alert(module.getConstants().noEvents() + " <"
                                                             + summary.getId() + ">");
                                                return;
                                            }
                                            TabItem detailTabItem = createDetailsTabItem(tabTitle);
                                            // The tab id and tooltip use the internal id, which
                                            // the duplicate check matches on, while the title uses
                                            // extractId and can show the custom id.
                                            detailTabItem.setId(summary.getId());
                                            detailTabItem.getHeader().setToolTip(summary.getId());
                                            detailTabItem.add(new EventsListPanel(module, events));

                                            tabPanel.add(detailTabItem);
                                            tabPanel.setSelection(detailTabItem);
                                        }
                                        finally {
                                            // Runs even if building the tab throws, so the grid
                                            // does not stay stuck in the busy state.
                                            setProcessing(false, "");
                                        }
                                    }

                                    @Override
                                    protected void onCallFailure(Throwable caught) {
                                        try {
                                            // The superclass reports the failure; passing null
                                            // afterward keeps that error message on screen while
                                            // the busy flag is cleared.
                                            super.onCallFailure(caught);
                                        }
                                        finally {
                                            setProcessing(false, null);
                                        }
                                    }
                                });
                    }
                });
            }
        });

        grid.addListener(Events.HeaderClick, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent baseEvent) {
                // Saves the store's current sort field and direction on the proxy, where DESC
                // gives inverse=true, so the next page request sorts on the server.
                proxy.setSortBy(grid.getStore().getSortField());
                proxy.setInverse(grid.getStore().getSortDir().equals(Style.SortDir.DESC));
            }
        });

        return grid;
    }

    /**
     * Returns the custom id when it is non-null and falls back to the internal id otherwise; the
     * filter, the Id column and the tab titles all use this.
     */
    protected final String extractId(TransactionSummary summary) {
        if (summary.getCustomId() != null) {
            return summary.getCustomId();
        }
        else {
            return summary.getId();
        }
    }

    private static String escapeHtml(String text) {
        // A null input is returned as null, so callers can pass optional values.
        return text == null ? null : SafeHtmlUtils.htmlEscape(text);
    }

}
