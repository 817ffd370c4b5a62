/*
 * Builds a page for creating a server cluster: the user names it, moves nodes from an available
 * list into a cluster list, and submits. doShowPage first creates both node stores (available
 * nodes fetched by RPC, cluster nodes empty), then builds the widgets over those stores. The >>
 * and << buttons move the same BeanModel objects between the stores, limited to
 * MAX_NODES_IN_CLUSTER nodes that share one version. Submitting sends the cluster name, common
 * version, node ids and inverted multicast flag to the MMC service, then returns to "servers/all".
 * The multicast checkbox stays disabled until an asynchronous service query about the added nodes'
 * version enables it.
 */
package com.garletia.mmc.client.servers;

import com.extjs.gxt.ui.client.data.BaseListLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoader;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.CheckBoxListView;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.button.ButtonBar;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.garletia.mmc.ClusterData;
import com.garletia.mmc.Server;
import com.garletia.mmc.client.MmcModule;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.ui.CheckboxListListener;
import com.garletia.mmc.client.ui.SelectableCheckboxList;
import com.garletia.mmc.client.ui.ServerConstants;
import com.garletia.mmc.client.ui.ServerMessages;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.ee.common.rpc.RemoteServerServiceAsync;
import org.mule.galaxy.web.client.ui.panel.AbstractFlowComposite;
import org.mule.galaxy.web.client.ui.panel.FullContentPanel;
import org.mule.galaxy.web.client.ui.panel.InlineHelpPanel;
import org.mule.galaxy.web.client.ui.panel.PaddedContentPanel;
import org.mule.galaxy.web.rpc.AbstractCallback;
import org.mule.galaxy.web.rpc.ItemExistsException;

public class ClusterForm extends AbstractFlowComposite {

    /**
     * Upper bound on cluster nodes; addNodes checks it against the current count and against the
     * current count plus the checked nodes.
     */
    public final static int MAX_NODES_IN_CLUSTER = 8;

    private final ServerMenuPanel menuPanel;
    private ServerConstants serverConstants;
    private ServerMessages serverMessages;
    private FlexTable layoutTable;
    private final RemoteServerServiceAsync serverService;
    private MmcModule mmcModule;
    private TextField<String> clusterNameField;
    /**
     * Created afresh by loadAvailableNodes on each doShowPage and handed to availableNodesWidget,
     * so it must exist before that widget is built.
     */
    private ListStore<BeanModel> availableNodesStore;
    /**
     * Created empty by loadClusterNodes; createCluster reads node ids and versions from it.
     */
    private ListStore<BeanModel> clusterNodesStore;
    /**
     * Sent inverted to createCluster, so a checked box passes false.
     */
    private CheckBox multicastCheckBox;
    private SelectableCheckboxList<BeanModel> availableNodesWidget;
    private SelectableCheckboxList<BeanModel> clusterNodesWidget;

    /**
     * Only caches the module's constants, messages and services; the widgets are built later in
     * doShowPage.
     */
    public ClusterForm(final ServerMenuPanel menuPanel) {
        this.menuPanel = menuPanel;
        mmcModule = menuPanel.getMmcModule();

        serverConstants = menuPanel.getMmcModule().getServerConstants();
        serverMessages = menuPanel.getMmcModule().getServerMessages();
        serverService = mmcModule.getServerService();
    }

    protected final RemoteServerServiceAsync getServerService() {
        return serverService;
    }

    @Override
    public void doShowPage() {
        super.doShowPage();

        // These calls must come before the SelectableCheckboxList constructors below, which take
        // the stores; until they run the store fields are null.
        loadAvailableNodes();
        loadClusterNodes();

        ContentPanel contentPanel = new FullContentPanel();
        contentPanel.setHeadingHtml(serverConstants.createCluster());

        layoutTable = new FlexTable();
        InlineHelpPanel help = new InlineHelpPanel(serverConstants.newClusterDlg_Tip(), 30);
        contentPanel.setTopComponent(help);


        multicastCheckBox = new CheckBox(serverConstants.multicastEnabled());
        multicastCheckBox.setWordWrap(true);
        multicastCheckBox.setValue(Boolean.FALSE);
        // Starts disabled; only toggleMulticastCheckbox's callback enables it, after nodes are
        // added.
        multicastCheckBox.setEnabled(false);
        multicastCheckBox.setStyleName("cluster-form-multicast-checkbox");
        multicastCheckBox.setTitle(serverConstants.multicastEnabledTooltip());

        ContentPanel formPanel = new PaddedContentPanel();
        formPanel.setStyleAttribute("paddingLeft", "23px");
        formPanel.add(layoutTable);

        LabelField clusterNameLabel = new LabelField();
        clusterNameLabel.setValue(serverConstants.clusterName());
        clusterNameLabel.setStyleName("field-title");

        clusterNameField = new TextField<String>();
        clusterNameField.setFieldLabel(serverConstants.clusterName());
        clusterNameField.setAllowBlank(false);

        final Button addNodesBtn = new Button(">>");
        // Both move buttons start disabled; the checkbox list listeners below enable each one only
        // while its source list has checked items.
        addNodesBtn.setEnabled(false);
        addNodesBtn.addSelectionListener(new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent ce) {
                addNodes();
            }
        });
        final Button removeNodesBtn = new Button("<<");
        removeNodesBtn.setEnabled(false);
        removeNodesBtn.addSelectionListener(new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent ce) {
                removeNodes();
            }
        });

        availableNodesWidget = new SelectableCheckboxList<BeanModel>(availableNodesStore, null);
        availableNodesWidget.setCheckboxListListener(new CheckboxListListener() {
            public void onCheckChanged() {
                boolean enabled = availableNodesWidget.hasCheckedItems();
                addNodesBtn.setEnabled(enabled);
            }
        });
        availableNodesWidget.getListView().addStyleName("left-menu-view-overflow");
        // Each entry shows the node bean's "name" property.
        availableNodesWidget.getListView().setDisplayProperty("name");
        LayoutContainer availableNodesSet = availableNodesWidget.createCartouche(serverConstants.availableNodes(), null);

        clusterNodesWidget = new SelectableCheckboxList<BeanModel>(clusterNodesStore, null);
        clusterNodesWidget.setCheckboxListListener(new CheckboxListListener() {
            public void onCheckChanged() {
                boolean enabled = clusterNodesWidget.hasCheckedItems();
                removeNodesBtn.setEnabled(enabled);
            }
        });
        clusterNodesWidget.getListView().addStyleName("left-menu-view-overflow");
        clusterNodesWidget.getListView().setDisplayProperty("name");
        LayoutContainer clusterNodesSet = clusterNodesWidget.createCartouche(serverConstants.clusterNodes(), null);

        Button submitButton = new Button(serverConstants.add());
        submitButton.addSelectionListener(new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent be) {

                // Only the name field's own rule (not blank) is checked here; the node count and
                // version agreement are checked later in createCluster.
                if (!validateCluster()) return;

                createCluster(clusterNameField.getValue());

            }

            private boolean validateCluster() {
                boolean valid = clusterNameField.validate();
                return valid;
            }
        });

        Button cancelButton = new Button(serverConstants.cancel());
        cancelButton.addSelectionListener(new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent be) {

                // Cancelling navigates back to the server list and empties the panel without
                // calling the service.
                History.newItem("servers/all");
                panel.clear();
            }
        });

        ButtonBar completionButtonBar = new ButtonBar();
        completionButtonBar.add(submitButton);
        completionButtonBar.add(cancelButton);

        LayoutContainer nodeButtonContainer = new PaddedContentPanel();
        nodeButtonContainer.setStyleAttribute("paddingLeft", "10px");
        nodeButtonContainer.setStyleAttribute("paddingRight", "10px");
        nodeButtonContainer.setStyleAttribute("paddingTop", "20px");
        nodeButtonContainer.add(addNodesBtn);
        nodeButtonContainer.add(removeNodesBtn);

        // Row 0 stays empty; row 3 places the available list, the move buttons and the cluster
        // list side by side.
        layoutTable.setWidget(1, 0, clusterNameLabel);
        layoutTable.setWidget(2, 0, clusterNameField);
        layoutTable.setWidget(3, 0, availableNodesSet);
        layoutTable.setWidget(3, 1, nodeButtonContainer);
        layoutTable.setWidget(3, 2, clusterNodesSet);
        layoutTable.setWidget(4, 0, multicastCheckBox);
        layoutTable.setWidget(5, 0, completionButtonBar);

        contentPanel.add(formPanel);
        panel.add(contentPanel);
    }

    /**
     * Sends the request only if the cluster list is non-empty and all its nodes report the same
     * "version"; otherwise it shows an alert and returns without an RPC.
     */
    private void createCluster(String name) {

        final RemoteMmcServiceAsync svc = mmcModule.getMmcService();

        List<String> nodeIds = getNodeIds();

        if (null != nodeIds && !nodeIds.isEmpty()) {

            // determine the server's appversion
            String version = "N/A";
            // The first node's version is the reference and every node must equal it. For example,
            // nodes with "3.1", "3.1" and "3.2" trigger the mismatch alert and no request is sent.
            // This repeats the check across the whole cluster because checkVersions in addNodes
            // compares only the nodes moved in one batch.
            if (!clusterNodesStore.getModels().isEmpty()) {
                BeanModel bean = clusterNodesStore.getAt(0);
                version = (String) bean.get("version");
                for (BeanModel beanModel : clusterNodesStore.getModels()) {
                    if (!version.equals(beanModel.get("version"))) {
                        MessageBox.alert(serverConstants.createCluster(), serverConstants.clusterServerVersionMismatch(), null);
                        return;
                    }
                }
            }

            // The version sent is the one shared by all cluster nodes.
            svc.createCluster(name, version, nodeIds, !multicastCheckBox.getValue(), new AbstractCallback<ClusterData>(menuPanel) {
                @Override
                public void onCallFailure(Throwable caught) {
                    // A name clash arrives as the cause of the failure and is shown on the name
                    // field; every other failure goes to AbstractCallback's default handling.
                    if (caught.getCause() instanceof ItemExistsException) {
                        clusterNameField.forceInvalid(serverConstants.clusterAlreadyExists());
                    } else {
                        super.onCallFailure(caught);
                    }
                }

                // On success the form navigates back to the server list and empties its panel, the
                // same as cancelling.
                public void onCallSuccess(ClusterData cluster) {
                    // redirect to the next page
                    History.newItem("servers/all");

                    panel.clear();
                }
            });
        } else {
            MessageBox.alert(serverConstants.createCluster(), serverConstants.addAtLeastOneNode(), null);
        }
    }

    /**
     * Collects each node's "id" property in store order; an empty store gives an empty list, which
     * createCluster rejects.
     */
    private List<String> getNodeIds() {
        List<String> nodeIds = new ArrayList<String>();
        for (BeanModel node : clusterNodesStore.getModels()) {
            nodeIds.add((String) node.get("id"));
        }
        return nodeIds;
    }

    /**
     * Runs in two stages. Adding is refused outright when the cluster is already full. Otherwise
     * the total after the add must not exceed the limit.
     */
    private void addNodes() {
        // can't accept any more nodes
        if (MAX_NODES_IN_CLUSTER == clusterNodesStore.getCount()) {
            MessageBox.alert(serverConstants.createCluster(), serverMessages.clusterAlreadyContainsMaxNumOfNodes(MAX_NODES_IN_CLUSTER), null);
            return;
        }

        CheckBoxListView<BeanModel> availableNodes = availableNodesWidget.getListView();
        CheckBoxListView<BeanModel> clusterNodes = clusterNodesWidget.getListView();

        List<BeanModel> nodesToAdd = availableNodes.getChecked();

        // overflow
        if (MAX_NODES_IN_CLUSTER < clusterNodes.getItemCount() + nodesToAdd.size()) {
            MessageBox.alert(serverConstants.createCluster(), serverMessages.clusterMayNotContainMoreThanNodes(MAX_NODES_IN_CLUSTER), null);
            return;
        }

        // Only the checked nodes are compared with one another, not with nodes already in the
        // cluster; createCluster catches a mixed result at submit time.
        if (!checkVersions(nodesToAdd)) {
            return;
        }

        // The add button is enabled only while nodes are checked, so the list normally has a first
        // element here.
        String version = (String) nodesToAdd.get(0).get("version");
        // The reply comes back asynchronously, so the checkbox state follows the version of the
        // most recently added batch.
        toggleMulticastCheckbox(version);

        // The same BeanModel instances are moved rather than copied, so removeNodes can put them
        // back unchanged.
        for (BeanModel item : nodesToAdd) {
            clusterNodesStore.add(item);
            availableNodesStore.remove(item);
        }

        // Both list views are redrawn after the stores change.
        clusterNodes.refresh();
        availableNodes.refresh();
    }

    /**
     * Asks the service whether the given version supports disabled multicast, and enables the
     * checkbox only when the answer is true. Failures go to AbstractCallback's default handling
     * and leave the checkbox unchanged.
     */
    private void toggleMulticastCheckbox(final String version) {
        final RemoteMmcServiceAsync svc = mmcModule.getMmcService();

        svc.supportMulticastDisabled(version, new AbstractCallback<Boolean>(menuPanel) {
            @Override
            public void onCallSuccess(Boolean supportsMulticastDisabled) {
                if (supportsMulticastDisabled) {
                    multicastCheckBox.setEnabled(true);
                } else {
                    multicastCheckBox.setEnabled(false);
                }
            }
        });
    }

    /**
     * Returns true for an empty list. When the first node's version is null no comparison is made,
     * so it also returns true.
     */
    private boolean checkVersions(List<BeanModel> nodesToAdd) {
        String version = null;
        if (!nodesToAdd.isEmpty()) {
            version = (String) nodesToAdd.get(0).get("version");
        }
        for (BeanModel item : nodesToAdd) {
            if (version != null) {
                if (!version.equals(item.get("version"))) {
                    MessageBox.alert(serverConstants.createCluster(), serverConstants.clusterServerVersionMismatch(), null);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Moves the checked cluster nodes back to the available store. There is no limit check here,
     * and the multicast checkbox state is left as it is.
     */
    private void removeNodes() {
        CheckBoxListView<BeanModel> availableNodes = availableNodesWidget.getListView();
        CheckBoxListView<BeanModel> clusterNodes = clusterNodesWidget.getListView();

        List<BeanModel> nodesToRemove = clusterNodesWidget.getListView().getChecked();

        for (BeanModel item : nodesToRemove) {
            clusterNodesStore.remove(item);
            availableNodesStore.add(item);
        }

        clusterNodes.refresh();
        availableNodes.refresh();
    }

    /**
     * The cluster list starts empty on every showing of the page.
     */
    private void loadClusterNodes() {
        clusterNodesStore = new ListStore<BeanModel>();
    }

    /**
     * The unchecked warning comes from creating BaseListLoader as a raw type.
     */
    @SuppressWarnings("unchecked")
    private void loadAvailableNodes() {
        final RemoteMmcServiceAsync svc = mmcModule.getMmcService();

        RpcProxy<List<Server>> proxy = new RpcProxy<List<Server>>() {
            @Override
            protected void load(Object loadConfig, AsyncCallback<List<Server>> callback) {
                // The load configuration is ignored, so the full list of available nodes is
                // fetched in one call.
                svc.getAvailableNodes(callback);
            }
        };

        // Turns each returned Server into a BeanModel whose "name", "id" and "version" properties
        // the widgets and submit logic read.
        BeanModelReader reader = new BeanModelReader();
        ListLoader<PagingLoadResult<BeanModel>> loader = new BaseListLoader(proxy, reader);


        loader.setRemoteSort(false);
        // The store is attached to the loader after load() is called. This works because the GWT
        // RPC reply arrives asynchronously, after the store is registered.
        loader.load();

        availableNodesStore = new ListStore<BeanModel>(loader);
    }
}
