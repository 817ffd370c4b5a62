/*
 * Builds the left-hand audit menu and drives the message panel in the main area. The user picks an
 * analysis timeout, then a server, then applications and flows, and the control toolbar starts,
 * pauses, resumes and stops capture. Servers come from two independent calls, one for clustered
 * nodes and one for plain servers, repeated every 5000 ms while the page is shown. Each server
 * answer cascades into an applications load (standalone Mule 3+ servers only) and then a flows
 * load. When the toolbar reports a status change through onStatusChanged, the left side swaps
 * between the selector and a read-only list of audited flows with a countdown, and the
 * AuditMessagePanel receives server id, flow ids and pause, resume, reset or clear calls. The
 * selection fields, isAuditing, timeToFinish and countdownTimer hold the state these callbacks
 * share, and showPage rebuilds the view from them.
 */
package com.garletia.mmc.client.audit;

import com.extjs.gxt.ui.client.GXT;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.core.XTemplate;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.ListViewEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.store.StoreEvent;
import com.extjs.gxt.ui.client.store.StoreListener;
import com.extjs.gxt.ui.client.widget.BoxComponent;
import com.extjs.gxt.ui.client.widget.CheckBoxListView;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Layout;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.ListView;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.FormData;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.extjs.gxt.ui.client.widget.layout.HBoxLayout;
import com.extjs.gxt.ui.client.widget.layout.HBoxLayoutData;
import com.extjs.gxt.ui.client.widget.layout.LayoutData;
import com.extjs.gxt.ui.client.widget.layout.VBoxLayout;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.garletia.console.XSRFUtils;
import com.garletia.console.client.server.ServerUIUtil;
import com.garletia.mmc.Application;
import com.garletia.mmc.AuditStatus;
import com.garletia.mmc.ClusterData;
import com.garletia.mmc.Flow;
import com.garletia.mmc.FlowId;
import com.garletia.mmc.MuleTargetId;
import com.garletia.mmc.Server;
import com.garletia.mmc.client.MmcModule;
import com.garletia.mmc.client.rpc.RemoteApplicationServiceAsync;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.ui.FlowConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.galaxy.ee.common.rpc.RemoteServerServiceAsync;
import org.mule.galaxy.ee.web.client.util.UIUtil;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.field.BasicComboBox;
import org.mule.galaxy.web.client.ui.panel.BasicContentPanel;
import org.mule.galaxy.web.client.ui.panel.MenuPanel;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.client.ui.store.ExtendedListStore;
import org.mule.galaxy.web.client.ui.store.ListStoreMerger;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * The menu side holds two items, the control toolbar and flowListHolder, stacked by a stretching
 * VBoxLayout; the center holds auditMessagesPanel under a FitLayout.
 */
public class AuditMenuPanel extends MenuPanel {

    public static final String TAB_TOKEN = "audit/all";

    /**
     * Main-area panel that shows captured messages; this class tells it which server and flows to
     * bind to and when to pause, resume, reset or clear.
     */
    private final AuditMessagePanel auditMessagesPanel;

    private VBoxLayout layout;

    private final RemoteServerServiceAsync serverService;

    /**
     * Null while no server is picked; always change it through setSelectedServer so the message
     * panel gets the matching server id.
     */
    private Server selectedServer;

    /**
     * Starts as an empty list and is reset to one by resetApplications; loadApplicationsIfNeeded
     * sets it to null for servers without applications, and the flow filter treats null as "no
     * filter" but an empty list as "hide every flow".
     */
    private List<Application> selectedApplications = new LinkedList<Application>();

    /**
     * Stays null until resetFlows or a CAPTURING status assigns a list. During auditing it keeps
     * the full set picked at start, even while loadFlows narrows what the message panel is bound
     * to.
     */
    private List<FlowId> selectedFlowIds = null;

    private long DEFAULT_AUDIT_TTL = 10;

    /**
     * Set false when loadFlows binds the message panel to fewer flows than were selected. The next
     * load that finds every selected flow again rebinds to the full set and sets it back to true.
     * showFlowSelector also sets it true so a fresh capture starts reconciled.
     */
    private boolean auditedFlowsReconciled = true;

    private final RemoteApplicationServiceAsync applicationService;

    private final RemoteMmcServiceAsync mmcService;

    private final AuditControlToolbarButtonBar toolbar;

    private ListStore<BeanModel> serversStore;
    /**
     * Wraps Server beans as BeanModels so that the server combo and the store can read their
     * properties, such as "id", "name" and "clusterStatus".
     */
    private static final BeanModelFactory SERVER_BEAN_FACTORY = BeanModelLookup.get().getFactory(Server.class);
    /**
     * Built in createServersWidget around serversStore: it leaves out servers older than Mule 3,
     * judges validity by the last health status, and matches entries by server id.
     */
    private ListStoreMerger<Server> serverMerger;

    /**
     * Shared by the applications check list and applicationMerger; monitoring is switched on in
     * the constructor.
     */
    private final ListStore<BeanModel> applicationsStore = new ListStore<BeanModel>();

    /**
     * The two loading panels sit inside their cartouches and are toggled only for loads the user
     * triggers ("manual" loads), not for timer refreshes.
     */
    private LayoutContainer applicationLoadingPanel = new LayoutContainer();
    private LayoutContainer flowLoadingPanel = new LayoutContainer();

    /**
     * Holds either flowSelector while idle, or the countdown plus the audited-flow list while
     * auditing; its content is swapped by showFlowSelector and showAuditedFlows.
     */
    private LayoutContainer flowListHolder;
    private LayoutContainer flowSelector;
    private LayoutContainer flowList;

    /**
     * Timeout combo whose selected model's "value" is in minutes, with -1 meaning unlimited.
     * Toolbar updates, the deadline and the countdown all read it.
     */
    private ComboBox<BeanModel> auditTTL;
    /**
     * True from showAuditedFlows until showFlowSelector; showPage uses it to choose between
     * restoring and resetting, and loadFlows reconciles audited flows only while it is set.
     */
    private boolean isAuditing;

    private FlowConstants flowMessages;

    private static final BeanModelFactory APPLICATION_BEAN_FACTORY = BeanModelLookup.get().getFactory(Application.class);
    /**
     * Merges server answers into applicationsStore, matching a bean and a store model by
     * application name (the model's "name" property).
     */
    private final ListStoreMerger<Application> applicationMerger = new ListStoreMerger<Application>(applicationsStore) {

        @Override
        protected BeanModel createModel(Application application) {
            return APPLICATION_BEAN_FACTORY.createModel(application);
        }

        @Override
        protected String extractIdentifier(Application application) {
            return application.getName();
        }

        @Override
        public String extractIdentifier(BeanModel model) {
            return model.get("name");
        }
    };

    private final ListStore<BeanModel> flowsStore = new ListStore<BeanModel>();

    private static final BeanModelFactory FLOW_BEAN_FACTORY = BeanModelLookup.get().getFactory(Flow.class);
    /**
     * Merges server answers into flowsStore, matching by flow id. The filter leaves out flows
     * whose application is not checked.
     */
    private final ListStoreMerger<Flow> flowMerger = new ListStoreMerger<Flow>(flowsStore) {

        @Override
        protected boolean filter(Flow flow) {
            // we might have a server selected but not applications: don't show
            // any flows in that case
            if (getSelectedApplications() != null
                            && !isContained(flow.getFlowId().getApplication(), getSelectedApplications())) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected BeanModel createModel(Flow flow) {
            return FLOW_BEAN_FACTORY.createModel(flow);
        }

        @Override
        protected String extractIdentifier(Flow flow) {
            return flow.getId();
        }

        @Override
        public String extractIdentifier(BeanModel model) {
            return model.get("id");
        }
    };

    /**
     * Period in milliseconds between server reloads while the page is visible.
     */
    private static final int SERVER_REFRESH_DELAY = 5000;

    /**
     * Reloads the server list periodically.
     */
    private final Timer refreshTimer = new Timer() {
        public void run() {
            loadServers();
        }
    };

    /**
     * Non-null while a countdown panel exists for the current capture; createCountdown reuses the
     * panel when it is set, and only the DISABLED and TIME_ELAPSED branches cancel it and null it.
     */
    private Timer countdownTimer;

    /**
     * Capture deadline in epoch milliseconds: null means unlimited, and 0 means no capture
     * running.
     */
    private Long timeToFinish = 0L;

    private LayoutContainer remainingTimePanel;

    /**
     * @param module
     *            The MMC module to be associated with this panel.
     */
    public AuditMenuPanel(MmcModule module) {
        // Services are fetched before the toolbar is built because the toolbar and the message
        // panel both take them.
        flowMessages = module.getFlowConstants();

        serverService = module.getServerService();
        applicationService = module.getApplicationService();
        mmcService = module.getMmcService();

        // Toolbar subclass whose onStatusChanged drives this panel. It refers to
        // auditMessagesPanel and auditTTL, which are assigned later in the constructor, so it
        // relies on no status arriving before construction ends.
        toolbar = new AuditControlToolbarButtonBar(
                module.getGalaxy(),
                module.getMmcService(),
                module.getFlowConstants(),
                this) {

            // Starts at CAPTURING so the first CAPTURING report is treated as a fresh start, not
            // as a resume from PAUSED.
            private AuditStatus previousStatus = AuditStatus.CAPTURING;

            @Override
            protected void onStatusChanged(AuditStatus status, List<FlowId> flowIds) {
                super.onStatusChanged(status, flowIds);

                // DISABLED ends the capture. The message panel is resumed before it is reset so it
                // does not stay paused, the deadline and countdown are dropped, and the selector
                // comes back.
                if (status == AuditStatus.DISABLED) {
                    auditMessagesPanel.resume();
                    auditMessagesPanel.reset();
                    timeToFinish = 0L;

                    if (countdownTimer != null) {
                        countdownTimer.cancel();
                        countdownTimer = null;
                    }

                    showFlowSelector();
                } else if (status == AuditStatus.CAPTURING) {
                    // Coming back from PAUSED only resumes the message panel, keeping the
                    // deadline, running countdown and audited list from the start of the capture.
                    if (previousStatus.equals(AuditStatus.PAUSED)) {
                        auditMessagesPanel.resume();
                    } else {
                        // The timeout is read in minutes: "Unlimited" (-1) gives a null deadline.
                        // 15 minutes gives 15*60 = 900 s, so the deadline is now + 900000 ms.
                        if ((Long) auditTTL.getValue().get("value") < 0) {
                            timeToFinish = null;
                        } else {
                            timeToFinish = System.currentTimeMillis() + (getAuditTTlValueInSeconds(auditTTL.getValue()) * 1000);
                        }

                        // Stores the flow ids and binds the message panel to them before the
                        // audited view and its countdown are built; the countdown timer reads
                        // timeToFinish on each tick.
                        setSelectedFlowIds(flowIds);
                        showAuditedFlows(flowIds);
                    }
                } else if (status == AuditStatus.PAUSED) {
                    auditMessagesPanel.pause();
                } else if (status == AuditStatus.TIME_ELAPSED) {

                    // TIME_ELAPSED pauses instead of resetting, so captured messages stay visible;
                    // the countdown stops, and the next capture builds a fresh one because
                    // countdownTimer is null.
                    auditMessagesPanel.pause();
                    timeToFinish = 0L;

                    if (countdownTimer != null) {
                        countdownTimer.cancel();
                        countdownTimer = null;
                    }
                }

                // Remembered so the next CAPTURING report can tell a resume from a new start.
                previousStatus = status;
            }

            @Override
            protected void onClear(List<FlowId> successful) {
                // The list of successfully cleared flows is not used; every captured message is
                // cleared.
                auditMessagesPanel.clearAll();
            }

        };
        toolbar.addStyleName("flow-menu-toolbar");

        // Created after the toolbar; the toolbar's callbacks only touch it once events start
        // arriving.
        auditMessagesPanel = new AuditMessagePanel(getMmcService(), this);

        // to support independent scrolling of flowLoadingPanel and applicationLoadingPanel
        applicationLoadingPanel.setScrollMode(Style.Scroll.AUTOY);
        flowLoadingPanel.setScrollMode(Style.Scroll.AUTOY);

        // Change monitoring on the shared applications store lets the check list follow merges.
        applicationsStore.setMonitorChanges(true);

        addMenuItem(toolbar);

        flowListHolder = new LayoutContainer();

        flowList = new LayoutContainer();
        flowSelector = new LayoutContainer();

        FormLayout ttlLayout = new FormLayout();
        LayoutContainer ttlSelector = new LayoutContainer(ttlLayout);
        // The timeout combo sits in its own FormLayout container so that its field label shows;
        // FormData sets its width and height.
        FormData ttlData = new FormData(95, 21);
        ttlSelector.add(createAuditTTLInput(), ttlData);
        flowSelector.add(ttlSelector);

        // createAuditTTLInput and createServersWidget assign auditTTL and serversStore, which
        // showPage, loadServers and createCountdown use, so these steps must stay in the
        // constructor.
        flowSelector.add(createServersWidget());
        // Each cartouche pairs a check list with its own loading panel; the flows cartouche is
        // built after the applications one, but both share state through the stores.
        flowSelector.add(createCartouche(flowMessages.applications(), createApplicationsWidget(), applicationLoadingPanel));
        flowSelector.add(createCartouche(flowMessages.flows(), createFlowsWidget(), flowLoadingPanel));

        flowListHolder.add(flowSelector);
        addMenuItem(flowListHolder);

        addStyleName("flow-nav-container");

        // The message panel fills the center through the FitLayout from createCenterLayout.
        setMain(auditMessagesPanel);
    }

    /**
     * Builds the timeout combo from Interval beans. The "value" property holds minutes as a long,
     * which is why readers cast it to Long.
     */
    private ComboBox<BeanModel> createAuditTTLInput() {
        BeanModelFactory factory = BeanModelLookup.get().getFactory(Interval.class);

        ListStore<BeanModel> store = new ListStore<BeanModel>();
        store.setSortField("value");

        Collection<Interval> intervals = new ArrayList<AuditMenuPanel.Interval>();
        intervals.add(new Interval("5 mins", 5));
        intervals.add(new Interval("10 mins", 10));

        Interval defaultInterval = new Interval("15 mins", 15);
        intervals.add(defaultInterval);
        intervals.add(new Interval("30 mins", 30));
        intervals.add(new Interval("60 mins", 60));
        // -1 marks the unlimited choice; onStatusChanged and createCountdown test for it, and
        // getAuditTTlValueInSeconds turns it into -60.
        intervals.add(new Interval("Unlimited", -1));

        store.add(factory.createModel(intervals));

        auditTTL = new ComboBox<BeanModel>();
        auditTTL.setTriggerAction(ComboBox.TriggerAction.ALL);
        auditTTL.setEditable(false);
        auditTTL.setAllowBlank(false);
        auditTTL.setForceSelection(true);
        auditTTL.setTypeAhead(true);
        auditTTL.setDisplayField("description");
        auditTTL.setStore(store);
        auditTTL.setFieldLabel("Analysis Timeout");

        // A 15-minute default means getAuditTTlValueInSeconds yields 900 before the user chooses
        // anything.
        auditTTL.setValue(factory.createModel(defaultInterval));

        auditTTL.setTemplate(
                XTemplate.create("<tpl for=\".\"><div class=\"timeout-element\"><h2>{description}</h2></div></tpl>"));
        auditTTL.setItemSelector("div.timeout-element");

        // Each choice sends the timeout in seconds to the toolbar. A null selection still reaches
        // updateToolbar and sends 0, because the seconds helper maps null to 0.
        auditTTL.addSelectionChangedListener(new SelectionChangedListener<BeanModel>() {

            public void selectionChanged(SelectionChangedEvent<BeanModel> event) {
                BeanModel value = event.getSelectedItem();

                if (value == null) {
                    System.out.println("AuditMenuPanel.createAuditTTLInput().new SelectionChangedListener() {...}.selectionChanged()");
                }

                updateToolbar(getAuditTTlValueInSeconds(event.getSelectedItem()));
            }
        });

        return auditTTL;
    }

    // ---- flow list ----

    protected void showAuditedFlows(List<FlowId> flowIds) {
        // Marks the panel as auditing and replaces the holder content with the countdown and a
        // read-only list of FlowId full names, sorted by "fullName". It is called on capture
        // start, on page re-entry and when loadFlows narrows or restores the set.
        isAuditing = true;

        flowList.removeAll();
        flowList.add(WidgetHelper.createTitle(flowMessages.auditedFlows() + ":"));

        BeanModelFactory factory = BeanModelLookup.get().getFactory(FlowId.class);
        ListStore<BeanModel> store = new ListStore<BeanModel>();
        store.add(factory.createModel(flowIds));
        store.setSortField("fullName");

        ListView<BeanModel> view = new ListView<BeanModel>();
        view.setStore(store);
        view.setBorders(false);
        view.setDisplayProperty("fullName");

        ContentPanel contentPanel = new BasicContentPanel();
        contentPanel.setHeadingHtml(flowMessages.auditingFlows() + ":");
        contentPanel.add(view);

        flowListHolder.removeAll();
        // createCountdown returns the existing panel while a countdown timer exists, so rebuilding
        // this view does not start a second timer or reset the displayed time.
        flowListHolder.add(createCountdown());
        flowListHolder.add(contentPanel);
        flowListHolder.layout();
    }

    /**
     * Leaves auditing mode and puts the selector back; the toolbar is reset so it no longer
     * reflects the finished capture.
     */
    protected void showFlowSelector() {
        isAuditing = false;

        // to ensure that it will rebind flows to messages panel when flows change state after pause-resume
        auditedFlowsReconciled = true;

        toolbar.reset();

        flowListHolder.removeAll();
        flowListHolder.add(flowSelector);
        flowListHolder.layout();
    }

    @Override
    public void showPage(List<String> params) {
        super.showPage(params);

        // reset previous error message
        clearErrorMessage();

        if (isAuditing) {
            // Passing the current server back in is not redundant: the setter pushes the server id
            // to the message panel again.
            setSelectedServer(selectedServer);
            setSelectedApplications(selectedApplications);
            setSelectedFlowIds(selectedFlowIds);
            showAuditedFlows(selectedFlowIds);
        } else {
            resetServers();
            resetApplications();
            resetFlows();
            toolbar.reset();
            showFlowSelector();
        }

        // Start checking for server status.
        startRefresh();
    }

    @Override
    public void hidePage() {
        super.hidePage();
        stopRefresh();
    }

    private void startRefresh() {
        // scheduleRepeating first fires after one full period, so the servers are also loaded at
        // once.
        refreshTimer.scheduleRepeating(SERVER_REFRESH_DELAY);
        loadServers();
    }

    private void stopRefresh() {
        refreshTimer.cancel();
    }

    @Override
    protected Layout createMenuLayout() {
        // Kept in a field because load callbacks call layout.layout() after store changes to
        // re-measure the menu.
        layout = new VBoxLayout();
        layout.setVBoxLayoutAlign(VBoxLayout.VBoxLayoutAlign.STRETCH);
        return layout;
    }

    @Override
    protected Layout createCenterLayout() {
        return new FitLayout();
    }

    // ----- Utilities ----------

    protected final RemoteServerServiceAsync getServerService() {
        return serverService;
    }

    protected final RemoteApplicationServiceAsync getApplicationService() {
        return applicationService;
    }

    public RemoteMmcServiceAsync getMmcService() {
        return mmcService;
    }

    // ----- Server -------

    public final Server getSelectedServer() {
        return selectedServer;
    }

    protected final void setSelectedServer(Server server) {
        selectedServer = server;
        if (server != null) {
            auditMessagesPanel.setServerId(server.getId());
        } else {
            auditMessagesPanel.setServerId(null);
        }
    }

    /**
     * Unwraps the beans of BeanModels in list order. T is taken from the caller's target type and
     * is not checked, so the models must really wrap T beans.
     */
    protected final <T> List<T> extractBeans(List<? extends BeanModel> models) {
        List<T> beans = new ArrayList<T>(models.size());
        for (BeanModel model : models) {
            beans.add(model.<T>getBean());
        }
        return beans;
    }

    /**
     * Runs two independent async loads. Each one only prunes entries of its own kind, so one
     * answer never removes servers that only the other call reports. After either answer, the
     * selected server is checked and applications are reloaded quietly (manual false).
     */
    protected final void loadServers() {
        // Load the clustered nodes

        getMmcService().getClusteredNodes(new AbstractCallback<Map<Server, ClusterData>>(this) {

            @Override
            protected void onCallSuccess(Map<Server, ClusterData> result) {
                List<BeanModel> models = SERVER_BEAN_FACTORY.createModel(result.keySet());

                for (BeanModel m : serversStore.getModels()) {
                    // Only entries marked "clustered" in clusterStatus are pruned here; plain
                    // servers missing from this answer are left for the other call.
                    if (!models.contains(m)) {
                        if ("clustered".equals(m.get("clusterStatus")))
                            serversStore.remove(m);
                    }
                }

                for (BeanModel model : models) {
                    // Sets the "name - " prefix that the combo template renders before {name};
                    // entries added by the plain-server call are not given a clusterName here.
                    model.set("clusterName", result.get(model.getBean()).getName() + " - ");

                    if (!serversStore.contains(model)) {
                        serversStore.add(model);
                    }
                }

                Server selectedServer = getSelectedServer();
                // If the chosen server disappeared, the selection and the view fall back as if the
                // user had cleared it.
                if (selectedServer != null && !isServerAvailable(selectedServer)) {
                    onUnselectedServer();
                }

                loadApplicationsIfNeeded(getSelectedServer(), false);
            }
        });

        // Load normal nodes

        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            public void onSuccess(XsrfToken xsrfToken) {
                ((HasRpcToken) serverService).setRpcToken(xsrfToken);

                serverService.getServers(0, 0 - 1, new AbstractCallback<PagingLoadResult<Server>>(
                                AuditMenuPanel.this) {
                    @Override
                    protected void onCallSuccess(PagingLoadResult<Server> result) {
                        List<BeanModel> models = SERVER_BEAN_FACTORY.createModel(result.getData());

                        for (BeanModel m : serversStore.getModels()) {
                            if (!models.contains(m)) {
                                // Mirror of the clustered case: only entries not marked
                                // "clustered" are pruned by the plain-server answer.
                                if (!"clustered".equals(m.get("clusterStatus")))
                                    serversStore.remove(m);
                            }
                        }

                        for (BeanModel s : models) {
                            if (!serversStore.contains(s)) {
                                serversStore.add(s);
                            }
                        }

                        Server selectedServer = getSelectedServer();
                        if (selectedServer != null && !isServerAvailable(selectedServer)) {
                            onUnselectedServer();
                        }

                        loadApplicationsIfNeeded(getSelectedServer(), false);
                    }
                });
            }
        });
    }

    /**
     * Linear search through the store comparing with Server.equals; the store holds both clustered
     * and plain servers.
     */
    protected final boolean isServerAvailable(Server server) {
        for (BeanModel model : serversStore.getModels()) {
            if (server.equals(model.<Server>getBean())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Standalone Mule 3+ servers list applications first. Any other non-null server sets the
     * application selection to null, which turns off the flow filter, and flows are loaded
     * directly. A null server loads nothing.
     */
    protected final void loadApplicationsIfNeeded(Server selectedServer, boolean manual) {
        if (selectedServer != null && selectedServer.isStandalone() && selectedServer.isAtLeastMule3()) {
            loadApplications(selectedServer, manual);
        } else if (selectedServer != null) {
            onSelectedApplications(null, manual);
            loadFlows(selectedServer, manual);
        }
    }

    /**
     * Creates serversStore, so this must run before anything reads it; the store is sorted on
     * "name" and monitored for changes.
     */
    protected BoxComponent createServersWidget() {
        serversStore = new ExtendedListStore<BeanModel>();
        serversStore.setSortField("name");
        serversStore.setMonitorChanges(true);
        serverMerger = new ListStoreMerger<Server>(serversStore) {
            // skip servers older than Mule 3
            @Override
            protected boolean filter(Server server) {
                return !server.isAtLeastMule3();
            }

            @Override
            protected BeanModel createModel(Server server) {
                return SERVER_BEAN_FACTORY.createModel(server);
            }

            @Override
            protected String extractIdentifier(Server server) {
                return server.getId();
            }

            @Override
            public String extractIdentifier(BeanModel model) {
                return model.get("id");
            }

            @Override
            protected boolean isValid(Server server) {
                return ServerUIUtil.isLastStatusOk(server.getHealth());
            }
        };

        // Blank is allowed so that clearing the combo counts as an unselection, not a validation
        // error.
        final ComboBox<BeanModel> combo = new BasicComboBox<BeanModel>();
        combo.setEmptyText(flowMessages.selectAServer());
        combo.setStore(serversStore);
        combo.setDisplayField("name");
        combo.setWidth(200);
        combo.setAllowBlank(true);
        combo.setTemplate(XTemplate.create("<tpl for=\".\"><div class=\"server-element\"><h2>{clusterName}{name}</h2></div></tpl>"));
        combo.setItemSelector("div.server-element");
        combo.addSelectionChangedListener(new SelectionChangedListener<BeanModel>() {
            public void selectionChanged(SelectionChangedEvent<BeanModel> event) {
                BeanModel model = event.getSelectedItem();
                if (model != null) {
                    // A picked item selects its Server bean; a null item clears the selection
                    // through onUnselectedServer.
                    onSelectedServer(model.<Server>getBean());
                } else {
                    onUnselectedServer();
                }
            }
        });
        // Any removal or clear empties the combo's shown value, even when the removed entry was
        // not the selected one.
        serversStore.addStoreListener(new StoreListener<BeanModel>() {
            public void storeRemove(StoreEvent<BeanModel> event) {
                combo.setValue(null);
            }

            public void storeClear(StoreEvent<BeanModel> event) {
                combo.setValue(null);
            }
        });
        return combo;
    }

    /**
     * Clears applications, and through them flows, before loading for the new server; the load is
     * manual, so the loading indicators show.
     */
    protected void onSelectedServer(Server server) {
        setSelectedServer(server);
        resetApplications();
        layout.layout();
        loadApplicationsIfNeeded(server, true);
    }

    /**
     * Drops the server, resets the message panel, returns to the selector and empties applications
     * and flows.
     */
    protected void onUnselectedServer() {
        setSelectedServer(null);

        this.auditMessagesPanel.reset();
        showFlowSelector();
        resetApplications();
    }

    // ----- Applications -----

    protected final void loadApplications(final Server server, final boolean manual) {
        // The applications indicator is shown only for loads the user started, and hidden again on
        // both success and failure.
        if (manual) {
            showApplicationLoadingIndicator(true);
        }

        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            public void onSuccess(XsrfToken xsrfToken) {
                RemoteApplicationServiceAsync applicationService = getApplicationService();
                ((HasRpcToken) applicationService).setRpcToken(xsrfToken);
                // The request uses the server selected when the token arrives, while the flows
                // follow-up below uses the server passed in.
                applicationService.list(getSelectedServer().getId(),
                                new AbstractCallback<Set<Application>>(AuditMenuPanel.this) {
                                    @Override
                                    protected void onCallSuccess(Set<Application> applications) {
                                        applicationMerger.merge(applications);

                                        if (manual) {
                                            showApplicationLoadingIndicator(false);
                                        }

                                        layout.layout();
                                        // Flows are refreshed only when at least one application
                                        // is checked. With an empty selection the flow filter
                                        // would hide every flow anyway.
                                        if (getSelectedApplications() != null && !getSelectedApplications().isEmpty()) {
                                            loadFlows(server, false);
                                        }
                                    }

                                    @Override
                                    protected void onCallFailure(Throwable caught) {
                                        if (manual) {
                                            showApplicationLoadingIndicator(false);
                                        }
                                    }
                                });
            }
        });
    }

    public final List<Application> getSelectedApplications() {
        return selectedApplications;
    }

    protected final void setSelectedApplications(List<Application> applications) {
        selectedApplications = applications;
    }

    /**
     * Select-all and deselect-all buttons for a check list. Both start disabled, and every store
     * event re-enables them when the store has models or disables them when it is empty.
     */
    final protected ToolbarButtonBar createToolbar(final CheckedAwareCheckBoxListView<BeanModel> widget) {
        ToolbarButtonBar toolbarButtonBar = new ToolbarButtonBar();
        final ToolbarButton selectAllButton = new ToolbarButton(flowMessages.selectAll());
        selectAllButton.setEnabled(false);
        selectAllButton.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
            @Override
            public void componentSelected(ToolbarButtonEvent event) {
                widget.setAllChecked();
            }
        });
        toolbarButtonBar.add(selectAllButton);
        final ToolbarButton deselectAllButton = new ToolbarButton(flowMessages.deselectAll());
        deselectAllButton.setEnabled(false);
        deselectAllButton.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
            @Override
            public void componentSelected(ToolbarButtonEvent event) {
                widget.setAllUnchecked();
            }
        });
        toolbarButtonBar.add(deselectAllButton);
        widget.getStore().addStoreListener(new StoreListener<BeanModel>() {
            @Override
            public void handleEvent(StoreEvent<BeanModel> event) {
                super.handleEvent(event);
                boolean empty = widget.getStore().getModels().isEmpty();
                selectAllButton.setEnabled(!empty);
                deselectAllButton.setEnabled(!empty);
            }
        });
        return toolbarButtonBar;
    }

    /**
     * Wraps a check list in a fixed 250-pixel, vertically scrolling field set with a right-aligned
     * select/deselect bar. A null loading panel is allowed and simply not added.
     */
    protected LayoutContainer createCartouche(String heading, CheckedAwareCheckBoxListView<BeanModel> widget, LayoutContainer loadingIndicatorPanel) {
        FieldSet cartouche = new FieldSet();
        cartouche.addStyleName("left-menu-view-container");
        cartouche.setHeadingHtml(heading);
        cartouche.setCollapsible(false);
        ToolBar buttonBar = new ToolBar();
        buttonBar.add(new FillToolItem());
        buttonBar.add(createToolbar(widget));
        cartouche.add(buttonBar);

        widget.addStyleName("left-menu-view");

        cartouche.add(widget);
        if (loadingIndicatorPanel !=  null) {
        cartouche.add(loadingIndicatorPanel);
        }

        cartouche.setScrollMode(Style.Scroll.AUTOY);
        cartouche.setHeight(250);

        return cartouche;
    }

    /**
     * Check list over applicationsStore. Bulk check, bulk uncheck and each click all publish the
     * checked applications, which resets flows and reloads them with the indicator showing.
     */
    protected CheckedAwareCheckBoxListView<BeanModel> createApplicationsWidget() {
        final CheckedAwareCheckBoxListView<BeanModel> view = new CheckedAwareCheckBoxListView<BeanModel>() {
            @Override
            protected void onAllChecked() {
                onSelectedApplications(extractBeans(getChecked()), true);
            }

            @Override
            protected void onAllUnchecked() {
                onSelectedApplications(extractBeans(getChecked()), true);
            }
        };
        view.addStyleName("left-menu-view");
        view.setStore(applicationsStore);
        view.setDisplayProperty("name");
        view.addListener(Events.OnClick,
                        new Listener<ListViewEvent<BeanModel>>() {
                            @Override
                            public void handleEvent(ListViewEvent<BeanModel> be) {
                                // A click on the checkbox input itself is toggled by
                                // CheckBoxListView, while a click elsewhere on the row is toggled
                                // here, so the row acts as a toggle. The checked set is published
                                // in either case.
                                if (be.getTarget() != null && !be.getTarget().getTagName().equalsIgnoreCase("input")) {
                                    updateSelectionState(view, be.getModel());
                                }
                                onSelectedApplications(extractBeans(view.getChecked()), true);
                            }
                        });
        return view;
    }

    /**
     * Empties the server store and selection, then the applications and flows that depend on them.
     */
    protected final void resetServers() {
        ListStore<BeanModel> store = serversStore;
        store.removeAll();
        store.commitChanges();

        setSelectedServer(null);
        resetApplications();
    }

    /**
     * Empties the applications store and sets the selection to an empty list, not null, so the
     * flow filter hides every flow until an application is checked; flows are reset too.
     */
    protected final void resetApplications() {
        ListStore<BeanModel> store = applicationsStore;
        store.removeAll();
        store.commitChanges();

        layout.layout();

        setSelectedApplications(new LinkedList<Application>());

        resetFlows();
    }

    /**
     * Compares the application string of a FlowId with each application's name; an empty list
     * always yields false.
     */
    protected final boolean isContained(String id, List<Application> applications) {
        for (Application application : applications) {
            if (application.getName().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A non-null list clears flows first so that flows of unchecked applications go away. Null,
     * used for servers without applications, keeps the store as it is and lets the merge handle
     * it. In both cases flows reload for the selected server.
     */
    protected void onSelectedApplications(List<Application> applications, boolean manual) {
        setSelectedApplications(applications);
        if (applications != null) {
            resetFlows();
        }
        loadFlows(getSelectedServer(), manual);
    }

    // ---- Flows ----

    @SuppressWarnings({ "unchecked" })
    protected final void loadFlows(Server server, final boolean manual) {
        if (manual) {
            showFlowLoadingIndicator(true);
        }

        getMmcService().listFlows(0, Integer.MAX_VALUE, MuleTargetId.standAloneInstance(server.getId()), null, false,
                        new AbstractCallback<PagingLoadResult<Flow>>(this) {
                            @Override
                            protected void onCallSuccess(PagingLoadResult<Flow> page) {
                                List<Flow> flows = page.getData();

                                if (manual)
                                    showFlowLoadingIndicator(false);

                                flowMerger.merge(flows);

                                layout.layout();

                                // While idle, the merge is the whole job; reconciliation only
                                // matters for a running capture.
                                if (!isAuditing) {
                                    return;
                                }

                                // check that selected/audited flows are stil
                                // available after merge
                                List<FlowId> selectedFlowIds = getSelectedFlowIds();
                                // Splits the selected ids by presence in this answer. With
                                // selected [A, B, C] and the server now reporting [A, C], [A, C]
                                // stays valid and [B] is no longer valid.
                                List<FlowId> selectedAndStillValidFlowIds = new LinkedList<FlowId>();
                                List<FlowId> selectedButNoMoreValidFlowIds = new LinkedList<FlowId>();
                                List<FlowId> currentFlowIds = new LinkedList<FlowId>();

                                for (Flow flow : flows) {
                                    currentFlowIds.add(flow.getFlowId());
                                }

                                for (FlowId selectedFlowId : selectedFlowIds) {
                                    if (currentFlowIds.contains(selectedFlowId)) {
                                        selectedAndStillValidFlowIds.add(selectedFlowId);
                                    } else {
                                        selectedButNoMoreValidFlowIds.add(selectedFlowId);
                                    }
                                }

                                // reset the auditing list with only selected and
                                // still valid ones
                                if (selectedAndStillValidFlowIds.size() != selectedFlowIds.size()) {

                                    auditedFlowsReconciled = false;

                                    setAuditedFlowIds(selectedAndStillValidFlowIds);
                                    showAuditedFlows(selectedAndStillValidFlowIds);

                                    // update toolbar with current selected flows
                                    updateToolbar(flows, getAuditTTlValueInSeconds(auditTTL.getValue()));

                                    // clear data from flows that are not being
                                    // audited anymore
                                    for (FlowId selectedButNoMoreValidFlowId : selectedButNoMoreValidFlowIds) {
                                        auditMessagesPanel.clear(selectedButNoMoreValidFlowId);
                                    }
                                }
                                else if (!auditedFlowsReconciled) {
                                    auditedFlowsReconciled = true;
                                    setAuditedFlowIds(selectedAndStillValidFlowIds);
                                    showAuditedFlows(selectedAndStillValidFlowIds);
                                }
                            }

                            @Override
                            protected void onCallFailure(Throwable caught) {
                                // Base failure handling runs first; the indicator is then hidden
                                // only if this load showed it.
                                super.onCallFailure(caught);
                                if (manual)
                                    showFlowLoadingIndicator(false);
                            }
                        });
    }

    /**
     * Converts the combo's minutes to seconds: 30 gives 1800, "Unlimited" (-1) gives -60, and a
     * null model or value gives 0.
     */
    private long getAuditTTlValueInSeconds(BeanModel interval) {
        if (interval == null || interval.get("value") == null) {
            return 0;
        } else {
            return (Long) interval.get("value") * 60;
        }
    }

    public final List<FlowId> getSelectedFlowIds() {
        return selectedFlowIds;
    }

    /**
     * Updates the kept selection and binds the message panel to it in one step; setAuditedFlowIds
     * changes only the binding.
     */
    protected void setSelectedFlowIds(List<FlowId> flowIds) {
        selectedFlowIds = flowIds;
        setAuditedFlowIds(flowIds);
    }

    protected void setAuditedFlowIds(List<FlowId> flowIds) {
        auditMessagesPanel.setFlowIds(flowIds);
    }

    /**
     * Check list over flowsStore. Each bulk action and each click sends the checked flows and the
     * current timeout to the toolbar, then calls the onSelectedFlows hook.
     */
    protected final CheckedAwareCheckBoxListView<BeanModel> createFlowsWidget() {
        final CheckedAwareCheckBoxListView<BeanModel> view = new CheckedAwareCheckBoxListView<BeanModel>() {
            @Override
            protected void onAllChecked() {
                List<Flow> flows = extractBeans(getChecked());
                updateToolbar(flows, getAuditTTlValueInSeconds(auditTTL.getValue()));
                onSelectedFlows(flows);
            }

            @Override
            protected void onAllUnchecked() {
                List<Flow> flows = extractBeans(getChecked());
                updateToolbar(flows, getAuditTTlValueInSeconds(auditTTL.getValue()));
                onSelectedFlows(flows);
            }
        };

        view.setStore(flowsStore);
        // Cell spacing is 0 on IE and 3 elsewhere.
        String spacing = GXT.isIE ? "0" : "3";
        // Each flow's name is styled from the bean's auditing and auditFull flags: bold while
        // being audited, a separate inactive bold when auditFull is also true, and normal when not
        // audited.
        view.setTemplate(XTemplate.create(
                                           "<tpl for=\".\"><div class='x-view-item x-view-item-check'><table cellspacing='"
                                                                               + spacing
                                                                               + "' cellpadding=0>"
                                           + "<tr><td><input class=\"x-view-item-checkbox\" type=\"checkbox\" /></td>"
                                           + "<td><td>"
                                           + "<span "
                                           + "<tpl if=\"auditing == true && auditFull == false\">"
                                               + " class=\"bold-label\""
                                           + "</tpl>"
                                           + "<tpl if=\"auditing == true && auditFull == true\">"
                                               + " class=\"bold-label-inactive\""
                                           + "</tpl>"
                                           + "<tpl if=\"auditing == false\">"
                                               + " class=\"normal-label\""
                                           + "</tpl>"
                                           + ">"
                                       +"{name}</span>"
                                           + "</td></tr>"
                                           + "</table></div></tpl>"));

        view.addListener(Events.OnClick,
                      new Listener<ListViewEvent<BeanModel>>() {
                          @Override
                          public void handleEvent(ListViewEvent<BeanModel> be) {
                              // Same row-toggle rule as the applications list: clicks on the input
                              // are left to the view, and other clicks toggle the row here.
                              if (be.getTarget() != null && !be.getTarget().getTagName().equalsIgnoreCase("input")) {
                                  updateSelectionState(view, be.getModel());
                              }
                              List<Flow> flows = extractBeans(view.getChecked());
                              updateToolbar(flows, getAuditTTlValueInSeconds(auditTTL.getValue()));
                              onSelectedFlows(flows);
                          }
                      });
        return view;
    }

    /**
     * Flips the row's checked state. If targetModel is among the checked models it is unchecked,
     * and otherwise checked; for example, clicking a checked flow's name unchecks it.
     */
    protected final void updateSelectionState(CheckBoxListView<BeanModel> view, BeanModel targetModel) {
        boolean currentCheckedStatus = true;
        for (BeanModel model : view.getChecked()) {
            if (model.equals(targetModel)) {
                currentCheckedStatus = false;
                break;
            }
        }
        view.setChecked(targetModel, currentCheckedStatus);
    }

    protected final void updateToolbar(List<Flow> flows, final long auditTtl) {
        toolbar.setSelectedFlows(flows);
        // The guard is on the auditTTL combo field, not on the auditTtl parameter, so it skips the
        // timeout only before the combo exists.
        if (auditTTL != null) {
            toolbar.setAuditTtl(auditTtl);
        }
    }

    /**
     * Sends only the timeout; used by the timeout combo, whose change leaves the flow selection
     * unchanged.
     */
    protected final void updateToolbar(final long auditTtl) {
        toolbar.setAuditTtl(auditTtl);
    }

    /**
     * Tells the toolbar there are no flows and a zero timeout, empties the flow store, and sets
     * the selection to an empty list, which also unbinds the message panel from every flow.
     */
    protected final void resetFlows() {
        updateToolbar(new LinkedList<Flow>(), 0);
        ListStore<BeanModel> store = flowsStore;
        store.removeAll();
        store.commitChanges();
        setSelectedFlowIds(new LinkedList<FlowId>());
    }

    /**
     * Copies the Flow beans currently in the store, in store order.
     */
    protected List<Flow> getFlows() {
        List<Flow> flows = new LinkedList<Flow>();
        for (BeanModel model : flowsStore.getModels()) {
            flows.add(model.<Flow>getBean());
        }
        return flows;
    }

    /**
     * Maps flows to their FlowIds one to one, keeping order and duplicates.
     */
    protected List<FlowId> getFlowIds(List<Flow> flows) {
        List<FlowId> flowIds = new LinkedList<FlowId>();
        for (Flow flow : flows) {
            flowIds.add(flow.getFlowId());
        }
        return flowIds;
    }

    /**
     * Hook called after each change to the flow selection; it does nothing here.
     */
    protected void onSelectedFlows(List<Flow> flows) {

    }

    // ---- Utilities ----

    protected void showApplicationLoadingIndicator(boolean doShow) {
        // Toggles the loading message and re-lays out the panel so the change shows at once.
        UIUtil.toggleLoadingMessagePanel(applicationLoadingPanel, doShow);
        applicationLoadingPanel.layout();
    }

    protected void showFlowLoadingIndicator(boolean doShow) {
        UIUtil.toggleLoadingMessagePanel(flowLoadingPanel, doShow);
        flowLoadingPanel.layout();
    }

    /**
     * Builds the countdown once per capture. For a limited timeout it shows "Analysis Timeout in:"
     * with a starting "M:00" label (15 minutes gives 900 / 60 = "15:00") and ticks every 1000 ms.
     * When a tick returns "0", the toolbar is told the time elapsed and the timer stops. Unlimited
     * gets an empty panel and no timer.
     */
    private LayoutContainer createCountdown() {
        if (countdownTimer != null) {
            return remainingTimePanel;
        }
        final HBoxLayout layoutCountdown = new HBoxLayout();
        final LayoutData data = new HBoxLayoutData(0, 0, 5, 20);

        remainingTimePanel = new LayoutContainer(layoutCountdown);
        remainingTimePanel.setWidth("200px");

        // The stored value is a Long, so it is compared with Long.valueOf(-1) through equals, not
        // with an int literal.
        if (auditTTL.getValue() != null && !Long.valueOf(-1).equals(auditTTL.getValue().get("value"))) {
            final Label remainingTime = new Label("Analysis Timeout in:");
            remainingTime.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);

            final Label countdown = new Label();
            countdown.setText((getAuditTTlValueInSeconds(auditTTL.getValue()) / 60) + ":00");
            countdown.setStyleName("countdown");

            remainingTimePanel.add(remainingTime);
            remainingTimePanel.add(countdown, data);

            countdownTimer = new Timer() {
                public void run() {
                    String newval = updateCountdown(countdown, timeToFinish);
                    if ("0".equals(newval)) {
                        toolbar.fireElapsed();
                        // cancel stops the ticks, but countdownTimer stays non-null until the
                        // TIME_ELAPSED or DISABLED status branch clears it.
                        cancel();
                    }
                }
            };
            countdownTimer.scheduleRepeating(1000);
        }

        return remainingTimePanel;
    }

    /**
     * Redraws the label from the deadline and returns its text. A null deadline (unlimited)
     * returns a value other than "0", so elapsed is never fired.
     */
    private String updateCountdown(Label countdown, Long timeToFinish) {
        if (timeToFinish == null)
            return "Not 0";

        // Remaining whole seconds, clamped at 0 once the deadline has passed.
        long newval = (timeToFinish - System.currentTimeMillis()) / 1000;
        if (newval < 0) {
            newval = 0;
        }

        // For example, 125 s left gives 2 min 5 s and the label "2:05"; 42 s left gives 0 min and
        // the label "42"; 0 gives "0", which ends the timer.
        long currentMin = newval == 0 ? 0 : newval / 60;
        long currentSec = newval == 0 ? 0 : newval % 60;

        // Styles change only in the last minute: at 59 s the label switches to panic.
        if (currentMin == 0) {

            if (currentSec == 59) {
                countdown.removeStyleName("countdown-warning");
                countdown.addStyleName("countdown-panic");
            }

            // Under 10 s the style flips every two seconds: panic at multiples of 4 (8, 4, 0) and
            // dimmed at the other even seconds (6, 2).
            if (currentSec < 10) {
                if (currentSec % 4 == 0) {
                    countdown.removeStyleName("countdown-panic-dimmed");
                    countdown.addStyleName("countdown-panic");
                } else if (currentSec % 2 == 0) {
                    countdown.removeStyleName("countdown-panic");
                    countdown.addStyleName("countdown-panic-dimmed");
                }
            } else if (currentSec < 60) {
                if (currentSec % 8 == 0) {
                    countdown.removeStyleName("countdown-panic");
                    countdown.addStyleName("countdown-panic-dimmed");
                } else if (currentSec % 4 == 0) {
                    countdown.removeStyleName("countdown-panic-dimmed");
                    countdown.addStyleName("countdown-panic");
                }
            } else if (currentSec < 180) {
                countdown.addStyleName("countdown-warning");
            }
        }

        String newvalText = currentMin == 0 ? String.valueOf(currentSec) : String.valueOf(currentMin + ":"
                                        + NumberFormat.getFormat("00").format(currentSec));
        countdown.setText(newvalText);

        return newvalText;
    }

    /**
     * Timeout choice bean. BeanModelTag lets BeanModelLookup build a factory for it; "description"
     * is the label shown and "value" is minutes, with -1 for unlimited.
     */
    public static class Interval implements Serializable, BeanModelTag {
        private String description;
        private long value;
        public Interval(String description, long value) {
            this.description = description;
            this.value = value;
        }
        public String getDescription() {
            return description;
        }
        public long getValue() {
            return value;
        }
    }

    /**
     * Check list with bulk check and uncheck over every model in its store. Each bulk action calls
     * its hook once, after all rows have changed, and the hooks do nothing unless overridden.
     */
    private static class CheckedAwareCheckBoxListView<M extends ModelData> extends CheckBoxListView<M> {
        public void setAllChecked() {
            for (M bean : getStore().getModels()) {
                setChecked(bean, true);
            }
            onAllChecked();
        }
        public void setAllUnchecked() {
            for (M bean : getStore().getModels()) {
                setChecked(bean, false);
            }
            onAllUnchecked();
        }

        protected void onAllChecked() {
        }

        protected void onAllUnchecked() {
        }
    }
}
