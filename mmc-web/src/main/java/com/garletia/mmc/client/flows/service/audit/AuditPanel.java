/*
 * Shows the captured audit messages for one flow on one server. It has a grid of message
 * summaries, in and out payload panels, and a property tree for the row that is clicked.
 * doShowPage builds a card panel and asks the service for the audit status; the first reply builds
 * the grid and starts a five-second timer. Each later tick checks the status again and, while
 * capturing, fetches messages newer than lastReceivedDate and merges them into the store by id.
 * Toolbar buttons send capture, pause, continue, stop and clear requests and set the button states
 * at once, without waiting for the reply. Maximize tools add cards to the card panel, and a close
 * image returns to the combined card.
 */
package com.garletia.mmc.client.flows.service.audit;

import com.extjs.gxt.ui.client.GXT;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BaseTreeModel;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.DataReader;
import com.extjs.gxt.ui.client.data.ModelComparer;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.ModelIconProvider;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.data.TreeModel;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.store.Store;
import com.extjs.gxt.ui.client.store.TreeStore;
import com.extjs.gxt.ui.client.util.Format;
import com.extjs.gxt.ui.client.widget.CardPanel;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Header;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.Text;
import com.extjs.gxt.ui.client.widget.WidgetComponent;
import com.extjs.gxt.ui.client.widget.form.StoreFilterField;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.extjs.gxt.ui.client.widget.treegrid.TreeGrid;
import com.extjs.gxt.ui.client.widget.treegrid.TreeGridCellRenderer;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.mmc.AuditMessage;
import com.garletia.mmc.AuditMessageHolder;
import com.garletia.mmc.AuditMessageSummary;
import com.garletia.mmc.AuditMessages;
import com.garletia.mmc.AuditStatus;
import com.garletia.mmc.Flow;
import com.garletia.mmc.FlowId;
import com.garletia.mmc.MuleTargetId;
import com.garletia.mmc.client.flows.FlowMenuPanel;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.ui.ServiceConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.util.CommonUIUtil;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.panel.AbstractFlowComposite;
import org.mule.galaxy.web.client.ui.panel.BasicContentPanel;
import org.mule.galaxy.web.client.ui.panel.FullContentPanel;
import org.mule.galaxy.web.rpc.AbstractCallback;
import org.mule.galaxy.web.rpc.DefaultLoadListener;

public class AuditPanel extends AbstractFlowComposite {

  /**
   * Wraps AuditMessageSummary beans as BeanModels when mergeMessages adds rows that the store does
   * not hold yet.
   */
  private BeanModelFactory factory = BeanModelLookup.get().getFactory(
          AuditMessageSummary.class);
  private CardPanel cardPanel;
  private RemoteMmcServiceAsync mmcService;

  private String serverId;
  private FlowId flowId;

  private BasePagingLoader loader;
  private final FlowMenuPanel menuPanel;
  private ListStore<BeanModel> messagesStore;
  private ContentPanel messageListPanel;
  private ToolbarButton nextBatchBtn;
  private ToolbarButton pauseAuditBtn;
  private ToolbarButton stopAuditBtn;
  private ToolbarButton clearBtn;
  /**
   * Created with the panel but scheduled only in loadMessageGrid; hidePage cancels it.
   */
  private AuditRefreshTimer auditRefreshTimer = new AuditRefreshTimer();
  private ContentPanel inPayloadPanel;
  private ContentPanel outPayloadPanel;
  /**
   * Last status received by checkAuditStatus; clearMessages and pauseAuditing read it to choose
   * their request, and toggleButtons does not change it.
   */
  protected AuditStatus auditStatus;
  private ContentPanel propertiesPanel;
  private LayoutContainer messageContainer;
  private TreeStore<ModelData> propertiesStore;
  /**
   * Set while a refresh request is in flight, so a later timer tick does not send a second
   * overlapping getAuditMessages call; it is cleared on success and on failure.
   */
  private boolean refreshing;
  private Grid<BeanModel> messageListGrid;
  /**
   * The card that holds the grid, the payload panels and the properties panel; close handlers make
   * it the active card again.
   */
  private WidgetComponent allComponent;
  private LayoutContainer messageListHolder;
  private ServiceConstants serviceStrings;

  /**
   * Maps column ids ("out0", "out1", ...) to encoded outbound endpoint names; showMessagePair
   * rebuilds it for each message, and the properties maximize handler reuses it.
   */
  private Map<String,String> outColumns;

  /**
   * Heading of the tree's inEndpoint column; showMessagePair sets it before createPropertiesTree
   * reads it.
   */
  private String inboundEndpointName;

  /**
   * Fetch cursor passed to getAuditMessages. Each reply replaces it, and doShowPage and
   * stopAuditing reset it to 0.
   */
  protected long lastReceivedDate;

  /**
   * Takes the service constants and the remote service from the menu panel's module; no widgets
   * are built until doShowPage.
   */
  public AuditPanel(final FlowMenuPanel menuPanel, final String serverId, final Flow service) {
    this.menuPanel = menuPanel;
    this.serverId = serverId;
    flowId = service.getFlowId();
    serviceStrings = menuPanel.getMmcModule().getServiceConstants();
    mmcService = menuPanel.getMmcModule().getMmcService();
  }

  @Override
  public void doShowPage() {
    // Drops any earlier content and resets the cursor, so reopening the page starts a fresh view;
    // the grid is built later, in the status callback, once the status is known.
    panel.clear();
    lastReceivedDate = 0;
    cardPanel = new CardPanel();
    cardPanel.setHeight(500);
    cardPanel.setAutoWidth(true);
    cardPanel.addStyleName("x-cardPanel-container-full");
    this.panel.add(cardPanel);

    // firstLoad is true here, so the callback builds the grid instead of refreshing it.
    checkAuditStatus(true);
  }

  /**
   * Builds the message grid, payload panels and properties panel in one card. enabled decides
   * whether the first page is loaded now; checkAuditStatus passes true for CAPTURING or FULL.
   */
  private void loadMessageGrid(final boolean enabled) {
    FlowPanel allPanel = new FlowPanel();

    // Adapts getAuditMessages to the paging loader. The load config is not passed on; the reply
    // advances lastReceivedDate and sets the buttons from its status before the summaries go to
    // the loader.
    RpcProxy<PagingLoadResult<AuditMessageSummary>> proxy = new RpcProxy<PagingLoadResult<AuditMessageSummary>>() {
      @Override
      protected void load(final Object loadConfig,
          final AsyncCallback<PagingLoadResult<AuditMessageSummary>> callback) {
        AsyncCallback<AuditMessages> wrapper = new AsyncCallback<AuditMessages>() {
          public void onFailure(final Throwable t) {
            callback.onFailure(t);
          }

          public void onSuccess(final AuditMessages info) {
            lastReceivedDate = info.getLastReceivedDate();
            toggleButtons(info.getStatus());
            callback.onSuccess(info.getMessageSummaries());
          }
        };
        mmcService.getAuditMessages(serverId, flowId, lastReceivedDate, wrapper);
      }
    };

    BeanModelReader reader = new BeanModelReader();
    // BeanModelReader turns the AuditMessageSummary beans into BeanModels for the list store.
    loader = new BasePagingLoader(proxy, (DataReader) reader);

    // Sorting stays on the client, where the store sorts by "date".
    loader.setRemoteSort(false);
    loader.addLoadListener(new DefaultLoadListener(menuPanel));
    if (enabled) {
      // The load is asynchronous, so its reply reaches toggleButtons only after this method has
      // created the toolbar below.
      loader.load();
    }

    // The store is bound to the loader, so the first load fills it; later refreshes skip the
    // loader and go through mergeMessages.
    messagesStore = new ListStore<BeanModel>(loader);
    messagesStore.setSortField("date");

    messageListPanel = getMessageContentPanel("Messages");
    // createMessageListToolbar binds its filter to messagesStore and assigns the four button
    // fields, so it must run after the store exists and before any status reply.
    messageListPanel.add((Widget) createMessageListToolbar());
    messageListHolder = new LayoutContainer();
    // createMessageListGrid reads messagesStore, which is why the store is assigned first.
    messageListGrid = createMessageListGrid();
    messageListPanel.add((Widget) messageListGrid);

    messageListPanel.layout(true);

    // The holder keeps a slot the list panel can return to after the maximize handler has moved it
    // into the card panel.
    messageListHolder.add((Widget) messageListPanel);

    allPanel.add(messageListHolder);

    // The maximize image on each payload panel shows the selected row's summary field, not the
    // full payload loaded into the panel.
    inPayloadPanel = getMessageContentPanel("In Payload", getPayloadMaximizeHandler("In Payload", "inPayloadSummary"));
    inPayloadPanel.setBodyStyleName("padded-cardPanel");
    inPayloadPanel.setAutoWidth(false);
    inPayloadPanel.setAutoHeight(false);
    inPayloadPanel.setHeight(110);

    outPayloadPanel = getMessageContentPanel("Out Payload", getPayloadMaximizeHandler("Out Payload", "outPayloadSummary"));
    outPayloadPanel.setBodyStyleName("padded-cardPanel");
    outPayloadPanel.setAutoWidth(false);
    outPayloadPanel.setAutoHeight(false);
    outPayloadPanel.setHeight(110);

    // Fit layout lets the property tree fill the fixed 150-pixel panel.
    propertiesPanel = getMessageContentPanel("Message Properties", getPropertiesMaximizeHandler("Message Properties"));
    propertiesPanel.setLayout(new FitLayout());
    propertiesPanel.setAutoHeight(false);
    propertiesPanel.setHeight(150);

    // A two-column table places the in and out payload panels side by side, each taking 50% of the
    // width.
    TableLayout tl = new TableLayout(2);
    tl.setCellVerticalAlign(Style.VerticalAlignment.TOP);
    tl.setWidth("100%");

    TableData td = new TableData();
    td.setWidth("50%");

    messageContainer = new LayoutContainer();
    messageContainer.setAutoWidth(true);
    messageContainer.setAutoHeight(true);
    messageContainer.setLayout(tl);
    messageContainer.setLayoutOnChange(true);
    messageContainer.add(inPayloadPanel, td);
    messageContainer.add(outPayloadPanel, td);

    messageContainer.layout(true);

    allPanel.add(messageContainer);

    allPanel.add(propertiesPanel);

    // Polls every 5000 ms; from now on loader is set, so each tick calls checkAuditStatus(false).
    auditRefreshTimer.scheduleRepeating(5000);

    // The FlowPanel is wrapped as a component so it can be a card, and it is made the active card.
    allComponent = new WidgetComponent(allPanel);
    cardPanel.add(allComponent);
    cardPanel.setActiveItem(allComponent);
  }

  /**
   * Builds the summary grid over messagesStore with five columns. A cell click loads the full
   * message pair for that row, and the store's comparer matches models by their "id" property.
   */
  private Grid createMessageListGrid() {
    List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

    configs.add(new ColumnConfig("prettyTimestamp", "Date", 175));
    configs.add(new ColumnConfig("type", "Type", 75));

    ColumnConfig processingTimeConfig = new ColumnConfig("processingTime", "Time", 75);
    processingTimeConfig.setRenderer(new GridCellRenderer<BeanModel>() {

      public String render(final BeanModel model, final String property, final ColumnData config,
          final int rowIndex, final int colIndex, final ListStore<BeanModel> store,
          final Grid<BeanModel> grid) {
        // Processing time is stored as a Long and formatted by the shared utility into display
        // text.
        long processingTime = (Long) model.get(property);

        return CommonUIUtil.processingTimeToString(processingTime);
      }
    });
    configs.add(processingTimeConfig);

    ColumnConfig inPayloadConfig = new ColumnConfig("inPayloadSummary", "In Payload", 200);
    inPayloadConfig.setRenderer(createTextRenderer());
    configs.add(inPayloadConfig);
    ColumnConfig outPayloadConfig = new ColumnConfig("outPayloadSummary", "Out Payload", 200);
    outPayloadConfig.setRenderer(createTextRenderer());
    configs.add(outPayloadConfig);

    ColumnModel cm = new ColumnModel(configs);

    @SuppressWarnings("unchecked")
    Grid grid = new Grid(messagesStore, cm);
    grid.setStripeRows(true);
    grid.setBorders(true);
    // The out payload column takes the width the fixed-width columns leave over.
    grid.setAutoExpandColumn("outPayloadSummary");
    grid.setAutoWidth(true);
    grid.setHeight(155);
    grid.addListener(Events.CellClick, new Listener<BaseEvent>() {
      public void handleEvent(final BaseEvent be) {
        GridEvent ge = (GridEvent) be;
        // The event's row index is looked up in messagesStore, the same store the grid displays.
        BeanModel model = messagesStore.getAt(ge.getRowIndex());
        AuditMessageSummary pair = model.getBean();

        loadMessagePair(pair);
      }
    });
    // Rows are compared by their "id" string, so two models that wrap the same audit message count
    // as the same record.
    grid.getStore().setModelComparer(
        new ModelComparer<BeanModel>() {
          public boolean equals(final BeanModel m1, final BeanModel m2) {
            if (m1 == null || m2 == null) {
              return true;
            }
            String k1 = m1.get("id");
            String k2 = m2.get("id");

            return k1.equals(k2);
          }
        });
    return grid;
  }

  /**
   * Payload summaries are HTML-encoded before the grid writes them as markup; a null summary
   * renders as an empty cell.
   */
  private GridCellRenderer<BeanModel> createTextRenderer() {
    return new GridCellRenderer<BeanModel>() {
      public String render(final BeanModel model, final String property, final ColumnData config,
          final int rowIndex, final int colIndex, final ListStore<BeanModel> store,
          final Grid<BeanModel> grid) {
        String value = model.get(property);
        return value == null ? "" : Format.htmlEncode(value);
      }
    };
  }

  /**
   * Null-passing wrapper around Format.htmlEncode, used for property names, property values and
   * endpoint names.
   */
  private static String htmlEncode(final String value) {
    return value == null ? null : Format.htmlEncode(value);
  }

  /**
   * Builds a tree grid over the current propertiesStore. Its columns are the tree-rendered name,
   * the inbound endpoint, before component and after component, then one column for each entry in
   * outColumns.
   */
  protected TreeGrid<ModelData> createPropertiesTree(Map<String, String> outColumns) {
    ArrayList<ColumnConfig> columns = new ArrayList<ColumnConfig>();
    ColumnConfig name = new ColumnConfig("name", "Name", 200);
    name.setRenderer((GridCellRenderer) new TreeGridCellRenderer());
    columns.add(name);
    columns.add(new ColumnConfig("inEndpoint", inboundEndpointName, 200));
    columns.add(new ColumnConfig("beforeComponent", "Before Component", 200));
    columns.add(new ColumnConfig("afterComponent", "After Component", 200));

    // Keys come from showMessagePair as "out0", "out1", ...; columns are added in the map's
    // iteration order.
    for (Map.Entry<String, String> e : outColumns.entrySet()) {
      ColumnConfig out = new ColumnConfig(e.getKey(), e.getValue(), 200);
      columns.add(out);
    }

    ColumnModel treeCm = new ColumnModel(columns);

    final TreeGrid<ModelData> tree = new TreeGrid<ModelData>(propertiesStore, treeCm);
    tree.setIconProvider(new ModelIconProvider<ModelData>() {
      public AbstractImagePrototype getIcon(final ModelData model) {
        TreeModel tm = (TreeModel)model;
        // Scope rows sit directly under the unstored root, whose parent is null, so they get
        // folder icons that follow their expansion. Property rows sit one level deeper and get no
        // icon.
        if (tm.getParent().getParent() == null) {
          if (tree.isExpanded(model)) {
            return GXT.IMAGES.tree_folder();
          } else {
            return GXT.IMAGES.tree_folder_closed();
          }
        } else {
          return null;
        }
      }
    });
    tree.setBorders(true);
    // The inbound endpoint column takes the leftover width.
    tree.setAutoExpandColumn("inEndpoint");
    tree.setTrackMouseOver(false);
    return tree;
  }

  /**
   * Does nothing when no row is selected; otherwise it shows the row's fieldToShow text,
   * HTML-encoded and with whitespace kept, in a full-size card.
   */
  private ClickHandler getPayloadMaximizeHandler(final String heading, final String fieldToShow) {
    return new ClickHandler() {
      public void onClick(ClickEvent click) {
        ModelData model = getSelectedMessage();
        if (model == null) {
          return;
        }
        Text text = new Text(htmlEncode((String) model.get(fieldToShow)));
        text.addStyleName("audit-maximize-text");
        text.setStyleAttribute("white-space", "pre");
        showMaximized(heading, text);
      }

    };
  }

  /**
   * Builds a second tree over the same propertiesStore and outColumns, so it depends on
   * showMessagePair having filled both for the current message.
   */
  private ClickHandler getPropertiesMaximizeHandler(final String heading) {
    return new ClickHandler() {
      public void onClick(ClickEvent click) {
        ModelData model = getSelectedMessage();
        if (model == null) {
          return;
        }

        TreeGrid<ModelData> tree = createPropertiesTree(outColumns);

        // Takes the store's first top-level row and expands each of its children before the tree
        // is shown.
        TreeModel root = (TreeModel) propertiesStore.getChild(0);
        for (ModelData d : root.getChildren()) {
          tree.setExpanded(d, true);
        }

        showMaximized(heading, tree);
      }

    };
  }

  /**
   * Moves the message list panel out of its holder into its own card and raises the grid to 475
   * px. Closing puts it back into messageListHolder at 175 px and makes the combined card active
   * again.
   */
  private ClickHandler getMessageListMaximizeHandler(final String heading) {
    return new ClickHandler() {
      public void onClick(ClickEvent click) {
        final Header header = messageListPanel.getHeader();
        // The header's first tool is taken as the maximize tool and kept, so the close handler can
        // remove the close image at index 0 and restore it.
        final Component maximizeTool = header.getTool(0);
        ClickHandler closeHandler = new ClickHandler() {
          public void onClick(ClickEvent arg0) {
            cardPanel.remove(messageListPanel);
            header.removeTool(header.getTool(0));
            header.addTool(maximizeTool);
            messageListGrid.setHeight(175);
            cardPanel.setActiveItem(allComponent);

            messageListHolder.add((Widget) messageListPanel);
            messageListHolder.layout(true);
            messageListPanel.layout(true);
            cardPanel.layout(true);
          }
        };

        header.removeTool(maximizeTool);

        Image img = new Image("./images/delete_config.gif");
        img.addClickHandler(closeHandler);
        header.addTool(new WidgetComponent(img));

        messageListGrid.setHeight(475);
        cardPanel.add(messageListPanel);
        cardPanel.setActiveItem(messageListPanel);

        messageListPanel.layout(true);
        cardPanel.layout(true);
      }
    };
  }

  /**
   * Returns null when no grid row is selected; both maximize handlers check for that.
   */
  protected ModelData getSelectedMessage() {
    return messageListGrid.getSelectionModel().getSelectedItem();
  }

  /**
   * Adds a new card that holds component and has a close image. Closing makes allComponent active
   * and removes the card, so each maximize builds and discards its own panel.
   */
  protected ContentPanel showMaximized(final String heading, final Component component) {
    final ContentPanel cp = new FullContentPanel();
    cp.setHeadingHtml(heading);
    cp.setAutoHeight(false);
    cp.add((Widget) component);

    ClickHandler closeHandler = new ClickHandler() {
      public void onClick(ClickEvent arg0) {
        cardPanel.setActiveItem(allComponent);
        cardPanel.remove(cp);
      }
    };
    Image img = new Image("images/delete_config.gif");
    img.addClickHandler(closeHandler);
    cp.getHeader().addTool(new WidgetComponent(img));

    cardPanel.add(cp);
    cardPanel.setActiveItem(cp);
    // Container components are laid out after being attached, so their children render inside the
    // new card.
    if (component instanceof LayoutContainer) {
      ((LayoutContainer) component).layout();
    }
    return cp;
  }

  /**
   * Same as the one-argument version, plus an image tool in the header that runs maximizeHandler
   * when clicked.
   */
  private ContentPanel getMessageContentPanel(final String heading,
      final ClickHandler maximizeHandler) {
    ContentPanel payloadPanel = getMessageContentPanel(heading);
    Image img = new Image("images/external.png");
    img.addClickHandler(maximizeHandler);
    payloadPanel.getHeader().addTool(new WidgetComponent(img));

    return payloadPanel;
  }

  private ContentPanel getMessageContentPanel(final String heading) {
    BasicContentPanel payloadPanel = new BasicContentPanel();
    payloadPanel.setHeadingHtml(heading);
    return payloadPanel;
  }

  @Override
  public void hidePage() {
    // Stops status polling while the page is hidden; loadMessageGrid schedules the timer again the
    // next time the page is shown.
    auditRefreshTimer.cancel();

    super.hidePage();
  }

  /**
   * On the first load it builds the grid, loading messages only for CAPTURING or FULL. On later
   * calls it refreshes only while CAPTURING, so FULL, PAUSED and DISABLED views stop updating.
   */
  private void checkAuditStatus(final boolean firstLoad) {
    mmcService.getAuditStatus(serverId, flowId, new AbstractCallback<AuditStatus>(menuPanel) {
      @Override
      public void onCallSuccess(final AuditStatus status) {
        auditStatus = status;
        if (firstLoad) {
        loadMessageGrid(status == AuditStatus.CAPTURING || status == AuditStatus.FULL);
        } else {
          if (isAuditingEnabled()) {
            refreshMessages();
          }
        }
        // Runs after loadMessageGrid, so on the first load the button fields already exist.
        toggleButtons(status);
      }
    });
  }

  /**
   * Sets the four buttons from a status. For example, PAUSED disables "Capture Next Batch", keeps
   * pause enabled but relabels it "Continue", and leaves clear and stop enabled. A status not
   * listed leaves the buttons as they were.
   */
  protected void toggleButtons(final AuditStatus status) {
    switch (status) {
    case CAPTURING:
      nextBatchBtn.setEnabled(false);
      pauseAuditBtn.setEnabled(true);
      pauseAuditBtn.setText("Pause");
      clearBtn.setEnabled(true);
      stopAuditBtn.setEnabled(true);
      break;
    case FULL:
      nextBatchBtn.setEnabled(true);
      pauseAuditBtn.setEnabled(false);
      pauseAuditBtn.setText("Pause");
      clearBtn.setEnabled(true);
      stopAuditBtn.setEnabled(true);
      break;
    case PAUSED:
      nextBatchBtn.setEnabled(false);
      pauseAuditBtn.setEnabled(true);
      pauseAuditBtn.setText("Continue");
      clearBtn.setEnabled(true);
      stopAuditBtn.setEnabled(true);
      break;
    case DISABLED:
      nextBatchBtn.setEnabled(true);
      pauseAuditBtn.setEnabled(false);
      pauseAuditBtn.setText("Pause");
      clearBtn.setEnabled(false);
      stopAuditBtn.setEnabled(false);
      break;
    }
  }

  /**
   * Builds the search field, a filler and four buttons. All buttons start disabled until the first
   * toggleButtons call.
   */
  private ToolBar createMessageListToolbar() {
    ToolBar buttonBar = new ToolBar();

    StoreFilterField<BeanModel> filter = new StoreFilterField<BeanModel>() {

      @Override
      protected boolean doSelect(final Store<BeanModel> store, final BeanModel parent,
          final BeanModel record, final String property, String filter) {
        // Keeps a row if any space-separated token of the lower-cased filter appears in its in or
        // out summary. For example, "error order" keeps a row whose out summary contains "Order".
        filter = filter.toLowerCase();

        AuditMessageSummary pair = record.getBean();
        String[] tokens = filter.split(" ");
        for (String token : tokens) {
          if (pair.getInPayloadSummary().toLowerCase().contains(token)
              || (pair.getOutPayloadSummary() != null && pair.getOutPayloadSummary().toLowerCase().contains(token))) {
            return true;
          }
        }

        return false;
      }
    };
    filter.setName("Search");
    filter.setFieldLabel("Search");
    filter.setWidth(300);
    filter.setTriggerStyle("x-form-search-trigger");
    filter.addStyleName("x-form-search-field");
    filter.bind(messagesStore);
    buttonBar.add(filter);
    buttonBar.add(new FillToolItem());

    // One listener serves all four buttons and dispatches by comparing the event's component with
    // the button fields assigned below.
    SelectionListener<ToolbarButtonEvent> toolbarListener = new SelectionListener<ToolbarButtonEvent>() {
      @Override
      public void componentSelected(final ToolbarButtonEvent ce) {
        Component component = ce.getComponent();
        if (component == nextBatchBtn) {
          captureNextBatch();
        } else if (component == pauseAuditBtn) {
          pauseAuditing();
        } else if (component == stopAuditBtn) {
          stopAuditing();
        } else if (component == clearBtn) {
          clearMessages();
        }
      }
    };

    nextBatchBtn = new ToolbarButton("Capture Next Batch");
    nextBatchBtn.setId("start-audit-btn");
    nextBatchBtn.setStyleName("toolbar-btn_left");
    nextBatchBtn.setToolTip(serviceStrings.services_Details_Audit_StartBtn());
    nextBatchBtn.addSelectionListener(toolbarListener);
    nextBatchBtn.setEnabled(false);

    buttonBar.add(nextBatchBtn);

    pauseAuditBtn = new ToolbarButton("Pause");
    pauseAuditBtn.setId("pause-audit-btn");
    pauseAuditBtn.setStyleName("toolbar-btn_center");
    pauseAuditBtn.setToolTip(serviceStrings.services_Details_Audit_PauseBtn());
    pauseAuditBtn.addSelectionListener(toolbarListener);
    pauseAuditBtn.setEnabled(false);

    buttonBar.add(pauseAuditBtn);

    stopAuditBtn = new ToolbarButton("Stop");
    stopAuditBtn.setStyleName("toolbar-btn_center");
    stopAuditBtn.setToolTip(serviceStrings.services_Details_Audit_StopBtn());
    stopAuditBtn.addSelectionListener(toolbarListener);
    stopAuditBtn.setEnabled(false);

    buttonBar.add(stopAuditBtn);

    clearBtn = new ToolbarButton("Clear");
    clearBtn.setStyleName("toolbar-btn_right");
    clearBtn.setToolTip(serviceStrings.services_Details_Audit_ClearBtn());
    clearBtn.addSelectionListener(toolbarListener);
    clearBtn.setEnabled(false);

    buttonBar.add(clearBtn);

    return buttonBar;
  }

  protected void clearMessages() {
    // With DISABLED status, only the local view is cleared and no request is sent. Otherwise the
    // server clears first, and the success callback empties the view and fetches again.
    if (auditStatus == AuditStatus.DISABLED) {
      clearMessagesFromUI();
    } else {
      AbstractCallback callback = new AbstractCallback(menuPanel) {
        @Override
        public void onCallSuccess(final Object arg0) {
          clearMessagesFromUI();
          refreshMessages();
        }
      };
      mmcService.clearAuditMessages(getServiceMap(), callback);
    }
  }

  protected void clearMessagesFromUI() {
    messagesStore.removeAll();
    // propertiesStore stays null until the first message pair has been shown.
    if (propertiesStore != null) {
      propertiesStore.removeAll();
    }
    outPayloadPanel.removeAll();
    inPayloadPanel.removeAll();
  }

  /**
   * Builds a one-entry map from this standalone server to a list that holds only this flow; the
   * pause, continue, capture, stop and clear calls all take this shape.
   */
  private Map<MuleTargetId,List<FlowId>> getServiceMap() {
    Map<MuleTargetId,List<FlowId>> services = new HashMap<MuleTargetId,List<FlowId>>();
    services.put(MuleTargetId.standAloneInstance(serverId), Arrays.asList(flowId));
    return services;
  }

  protected void pauseAuditing() {
    // Chooses continue or pause from the cached status and updates the buttons before the request.
    // auditStatus itself does not change until the next status check, so a second click before
    // then takes the same branch.
    if (auditStatus.equals(AuditStatus.PAUSED)) {
      toggleButtons(AuditStatus.CAPTURING);
      mmcService.continueAuditing(getServiceMap(), getAuditStateCallback());
    } else {
      toggleButtons(AuditStatus.PAUSED);
      mmcService.pauseAuditing(getServiceMap(), getAuditStateCallback());
    }
  }

  public void captureNextBatch() {
    // Buttons show the CAPTURING state at once; the next timer tick reads the real status from the
    // server.
    toggleButtons(AuditStatus.CAPTURING);
    mmcService.captureNextAuditBatch(getServiceMap(), getAuditStateCallback());
  }

  protected void stopAuditing() {
    toggleButtons(AuditStatus.DISABLED);
    // The view and the cursor are cleared right after the request is sent, so a later capture
    // fetches from 0 again.
    mmcService.stopAuditing(getServiceMap(), null, false, getAuditStateCallback());
    clearMessagesFromUI();
    lastReceivedDate = 0;
  }

  /**
   * Shared callback for state-change requests. A successful reply needs no action because polling
   * picks up the new status, and failures go to AbstractCallback's handling with menuPanel.
   */
  private AsyncCallback getAuditStateCallback() {
    return new AbstractCallback(menuPanel) {
      @Override
      public void onCallSuccess(final Object noResponse) {
        // nothing to do here
      }
    };
  }

  /**
   * Indexes the reply by id, copies fields into rows that already exist and adds the rest as new
   * BeanModels. For example, if the store holds A and B and the reply holds B and C, B is updated,
   * C is added and A is kept.
   */
  protected void mergeMessages(final PagingLoadResult<AuditMessageSummary> pairs) {
    HashMap<String, AuditMessageSummary> pairMap = new HashMap<String, AuditMessageSummary>();
    for (AuditMessageSummary s : pairs.getData()) {
      pairMap.put(s.getId(), s);
    }
    List<AuditMessageSummary> found = new ArrayList<AuditMessageSummary>();
    for (BeanModel model : messagesStore.getModels()) {
      AuditMessageSummary pair = model.getBean();

      AuditMessageSummary merge = pairMap.get(model.get("id"));
      if (merge != null) {
        pair.setInPayloadSummary(merge.getInPayloadSummary());
        pair.setOutPayloadSummary(merge.getOutPayloadSummary());
        pair.setProcessingTime(merge.getProcessingTime());
        pair.setTimestamp(merge.getTimestamp());

        messagesStore.update(model);
        // The reply's own instance is recorded, so the contains check below finds it without
        // relying on any equals method.
        found.add(merge);
      }
    }
    for (AuditMessageSummary newPair : pairMap.values()) {
      if (!found.contains(newPair)) {
        messagesStore.add((BeanModel) factory.createModel(newPair));
      }
    }
    // Commits the updates and additions so the store keeps no pending record changes.
    messagesStore.commitChanges();
  }

  private class AuditRefreshTimer extends Timer {

    @Override
    public void run() {
      // Ticks that fire before loadMessageGrid has created the loader do nothing.
      if (loader != null) {
        checkAuditStatus(false);
      }
    }
  }

  /**
   * Fetches messages newer than lastReceivedDate and merges them, instead of reloading the whole
   * store through the loader.
   */
  public void refreshMessages() {
    if (refreshing) {
      return;
    }

    refreshing = true;
    mmcService.getAuditMessages(serverId, flowId, lastReceivedDate, new AbstractCallback<AuditMessages>(menuPanel) {
      @Override
      public void onCallSuccess(final AuditMessages info) {
        lastReceivedDate = info.getLastReceivedDate();
        toggleButtons(info.getStatus());
        mergeMessages(info.getMessageSummaries());

        refreshing = false;
      }


      @Override
      public void onCallFailure(final Throwable caught) {
        // Reports through the base failure handling, then clears the flag so later ticks can fetch
        // again.
        super.onFailure(caught);
        refreshing = false;
      }
    });
  }

  /**
   * Only CAPTURING counts as enabled; FULL, PAUSED and DISABLED all stop the periodic refresh.
   */
  private boolean isAuditingEnabled() {
    return (auditStatus == AuditStatus.CAPTURING);
  }

  private void loadMessagePair(final AuditMessageSummary pair) {
    // Adds "Loading..." placeholders to both panels; showMessagePair removes them when the reply
    // arrives.
    setInPayload("Loading...");
    setOutPayload("Loading...");

    mmcService.getAuditMessage(serverId, flowId, pair.getId(),
        new AbstractCallback<AuditMessageHolder>(menuPanel) {
          @Override
          public void onCallSuccess(final AuditMessageHolder pair) {
            showMessagePair(pair);
          }
        });
  }

  /**
   * Fills both payload panels and rebuilds the property tree for one message pair; a null pair
   * shows a notice in both panels instead. The tree has three scope rows seeded from the before
   * message's values in the inEndpoint column, and each later message adds its values as another
   * column on rows matched by property name.
   */
  private void showMessagePair(final AuditMessageHolder pair) {
    inPayloadPanel.removeAll();
    outPayloadPanel.removeAll();

    BaseTreeModel root = new BaseTreeModel();
    // A new store is made for every message, so the property tree built at the end shows only this
    // pair.
    propertiesStore = new TreeStore<ModelData>();

    if (pair == null) {
      setInPayload("Message has disappeared from the audit window.");
      setOutPayload("Message has disappeared from the audit window.");
      return;
    }
    
    AuditMessage in = pair.getBeforeMessage();
    
    // add these here so that they appear first otherwise the out endpoint props
    // get added in a random order
    Map<String, String> noProps = new HashMap<String, String>();
    // Without a before message, the column heading falls back to the encoded label and all three
    // scopes start with no rows.
    inboundEndpointName = in != null ? getEndpointName(in, "Inbound Endpoint") : htmlEncode("Inbound Endpoint");
    BaseTreeModel inProps = addPropertyScope(root, "Inbound Properties", in != null ? in.getInboundProperties() : noProps);
    BaseTreeModel invProps = addPropertyScope(root, "Invocation Properties", in != null ? in.getInvocationProperties() : noProps);
    BaseTreeModel outProps = addPropertyScope(root, "Outbound Properties", in != null ? in.getOutboundProperties() : noProps);
    
    // Read from the same getter as in, so the beforeComponent column is filled from the same
    // property maps as the inEndpoint column.
    AuditMessage before = pair.getBeforeMessage();

    if (before != null) {
      setInPayload(before.getPayload());

      mergeProperties(inProps, "beforeComponent", before.getInboundProperties());
      mergeProperties(invProps, "beforeComponent", before.getInvocationProperties());
      mergeProperties(outProps, "beforeComponent", before.getOutboundProperties());
    }

    AuditMessage after = pair.getAfterMessage();

    if (after != null) {
      setOutPayload(after.getPayload());
      mergeProperties(inProps, "afterComponent", after.getInboundProperties());
      mergeProperties(invProps, "afterComponent", after.getInvocationProperties());
      mergeProperties(outProps, "afterComponent", after.getOutboundProperties());
    }

    List<AuditMessage> outMessages = pair.getOutEndpointMessages();

    // Each outbound message gets the next id from the map's size, so the first is "out0" and the
    // second "out1".
    outColumns = new HashMap<String, String>();
    if (outMessages != null) {
      for (AuditMessage out : outMessages) {
        String columnId = "out" + outColumns.size();
        mergeProperties(inProps, columnId, out.getInboundProperties());
        mergeProperties(invProps, columnId, out.getInvocationProperties());
        mergeProperties(outProps, columnId, out.getOutboundProperties());

        String name = getEndpointName(out, "Outbound Endpoint");
        
        outColumns.put(columnId, name);
      }
    }
    // The tree is created before the store is filled; adding the rows to the bound store then
    // shows them in the tree.
    propertiesPanel.removeAll();
    propertiesPanel.add((Widget) createPropertiesTree(outColumns));
    
    // The second argument adds each scope row together with its property rows.
    propertiesStore.add(root.getChildren(), true);
    propertiesStore.commitChanges();
    propertiesPanel.layout();
    messageContainer.layout(true);
  }

  /**
   * Uses the MULE_ENDPOINT outbound property as the endpoint name, or def when it is absent, and
   * returns the name HTML-encoded.
   */
  private String getEndpointName(AuditMessage in, String def) {
    String name = (String) in.getOutboundProperties().get("MULE_ENDPOINT");
    if (name == null) {
      name = def;
    }
    return htmlEncode(name);
  }

  /**
   * Adds a new text area, so showMessagePair clears the panel first to avoid stacking payloads.
   */
  private void setOutPayload(final String payload) {
    TextArea ta = getTextArea(payload);
    outPayloadPanel.add((Widget) ta);
  }

  private void setInPayload(final String payload) {
    TextArea ta = getTextArea(payload);

    inPayloadPanel.add((Widget) ta);
  }

  /**
   * Builds a text area with a white background and no border that fills its payload panel.
   */
  private TextArea getTextArea(final String payload) {
    TextArea ta = new TextArea();
    ta.setInputStyleAttribute("background", "#fff");
    ta.setInputStyleAttribute("border", "0");
    ta.setValue(payload);
    ta.setWidth("100%");
    ta.setHeight("100%");

    Text text = new Text(payload);
    text.setStyleAttribute("white-space", "pre");
    return ta;
  }

  /**
   * For each property, searches the scope's rows for one whose name matches the encoded key and
   * sets the value in the propertyType column, or appends a new row. For example, foo=2 from the
   * after message sets afterComponent to "2" on the existing foo row.
   */
  private void mergeProperties(final BaseTreeModel inProps, final String propertyType,
      final Map<String, String> properties) {
    for (Map.Entry<String, String> e : properties.entrySet()) {
      String name = htmlEncode(e.getKey());
      ModelData found = null;
      for (ModelData row : inProps.getChildren()) {
        if (name.equals(row.get("name"))) {
          found = row;
        }
      }
      if (found != null) {
        found.set(propertyType, htmlEncode(e.getValue()));
      } else {
        ModelData data = new BaseTreeModel();
        data.set("name", name);
        data.set(propertyType, htmlEncode(e.getValue()));
        inProps.add(data);
      }
    }
  }

  /**
   * Adds a scope row labelled label under root with one child row per property, holding the
   * encoded name and the encoded value in the inEndpoint column.
   */
  private BaseTreeModel addPropertyScope(final BaseTreeModel root, final String label,
      final Map<String, String> props) {
    BaseTreeModel inModel = new BaseTreeModel();
    inModel.set("name", label);
    for (Map.Entry<String, String> e : props.entrySet()) {
      BaseTreeModel prop = new BaseTreeModel();
      prop.set("name", htmlEncode(e.getKey()));
      prop.set("inEndpoint", htmlEncode(e.getValue()));
      inModel.add(prop);
    }
    root.add(inModel);
    return inModel;
  }

}
