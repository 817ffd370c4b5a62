package com.garletia.console.client.alert.renderer;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.Util;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.console.XSRFUtils;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.client.AlertsConstants;
import com.garletia.console.client.alert.AlertMenuPanel;
import com.garletia.console.client.alert.AlertModule;
import com.garletia.console.client.server.ServerUIUtil;
import com.garletia.mmc.Server;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.ee.common.rpc.RemoteServerServiceAsync;
import org.mule.galaxy.web.client.ui.field.BasicComboBox;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * Base for alert renderers that ask the user for one server, group or cluster. Set the disallow
 * flags before renderServersComboBox runs: the label is chosen at render time, and the filtering
 * happens when the suggestion call returns.
 */
public abstract class AbstractServerAlertTypeRenderer extends AbstractAlertTypeRenderer {
    // used for populating the server selection combo
    public final BeanModelFactory serverTypeBeanFactory = BeanModelLookup.get().getFactory(
	    ServerTypeDestination.class);
    protected ComboBox<BeanModel> serverCombo;
    protected ListStore<BeanModel> serverStore;
    private static final AlertsConstants alertsMessages = GWT.create(AlertsConstants.class);
    // if the server goes offline, disable the fields in this list
    protected List<Field<?>> disabledFields = new ArrayList<Field<?>>();
    // used to hold the selected server for general processes
    private ServerTypeDestination selectedServer;
    private boolean disallowGroups;
    private boolean disallowClusters;

    public AbstractServerAlertTypeRenderer(AlertDefinition alert, AlertModule mulesoftModule, AlertMenuPanel menuPanel) {
	super(alert, mulesoftModule, menuPanel);
    }

    /**
     * Adds the "Server" or "Server or Group" dropdown after the basic fields of
     * AbstractAlertTypeRenderer
     */
    @Override
    protected void renderPostSeverity(LayoutContainer container) {
	container.add(renderServersComboBox());
    }

    @Override
    public void populateDTO() {
	super.populateDTO();
	// The destinations are written after the base fields are filled. An empty list is stored when
	// no entry with an id is selected.
	alert.setServerTypeDestinations(getSelectedServers());
    }

    /**
     * Set the currently-selected server
     */
    protected void setSelectedServer(final ServerTypeDestination server) {
	this.selectedServer = server;
    }

    /**
     * If we don't want to override setSelectedServer, we can catch the actual
     * server selection with this stub method
     */
    protected void onServerSelection() {
    }

    protected void onServerGroupSelection() {
    }

    /**
     * Return whether a server is selected or not
     */
    protected final boolean isServerSelected() {
	// False when nothing is selected, when the null stub is selected, or when the entry has an
	// empty id.
	final ServerTypeDestination sName = getSelectedServer();
	// a server has been selected
	if (sName != null) {
	    // is it a meaningful server option selected? (not the null/default)
	    if (!isNullServer(sName)) {
		final String stName = sName.getId();
		return (!Util.isEmptyString(stName));
	    }
	}
	// otherwise false
	return false;
    }

    /**
     * Subclasses can declare which fields to disable if a selected server is
     * down.
     */
    protected void setOnServerDownFields(final List<Field<?>> fields) {
	// Replaces the list rather than adding to it, so only fields in the latest list are toggled.
	disabledFields = fields;
    }

    /**
     * Fields are enabled when the server status is ok and disabled otherwise.
     */
    protected void onServerDown(Server server) {
	// enable/disable if server is down
	toggleFieldWidgets(ServerUIUtil.serverStatusOk(server));
    }

    protected void toggleFieldWidgets(boolean state) {
	// enable/disable if server is down
	for (Field<?> f : disabledFields) {
	    // Null entries in the list are skipped.
	    if (f != null) {
		f.setEnabled(state);
	    }
	}
    }

    /**
     * Render a selection box for servers, or servers and groups.
     * 
     * @return a <code>ComboBox</code> instance that will populate a server list
     *         drop down
     */
    protected ComboBox<BeanModel> renderServersComboBox() {
	serverStore = new ListStore<BeanModel>();
	serverStore.setMonitorChanges(true);
	serverCombo = new BasicComboBox<BeanModel>() {
	    @Override
	    protected void onRender(Element target, int index) {
		super.onRender(target, index);
		getListView().setId("ALERT_DEFINITION_FORM_COMBO_SERVER_OR_GROUP_LIST_ID");
	    }
	};
	serverCombo.setLazyRender(false);
	serverCombo.setId("ALERT_DEFINITION_FORM_COMBO_SERVER_OR_GROUP_ID");
	// The flag only takes effect on the label if it is set before this method runs.
	if (this.disallowGroups) {
	    serverCombo.setFieldLabel("Server");
	} else {
	    serverCombo.setFieldLabel("Server or Group");
	}
	serverCombo.setToolTip(alertsMessages.serverField());
	populateServers(serverCombo, serverStore, serverTypeBeanFactory);
	serverCombo.setStore(serverStore);
	serverCombo.addSelectionChangedListener(new SelectionChangedListener<BeanModel>() {
	    @Override public void selectionChanged(SelectionChangedEvent<BeanModel> se) {
		// Picking an entry records it, then calls exactly one hook: the group hook for groups, and
		// the server hook for everything else, including the null stub.
		final ServerTypeDestination selectedServer = se.getSelectedItem().<ServerTypeDestination> getBean();
		AbstractServerAlertTypeRenderer.this.setSelectedServer(selectedServer);
		if (selectedServer.isGroup()) {
		    AbstractServerAlertTypeRenderer.this.onServerGroupSelection();
		} else {
		    AbstractServerAlertTypeRenderer.this.onServerSelection();
		}
	    }

	});
	return serverCombo;
    }

    /**
     * @return a model of the null <code>ServerTypeDestination</code> stub
     */
    protected final BeanModel getNullModel() {
	return serverTypeBeanFactory.createModel(this.alertModule.getNullServerTypeDestination());
    }

    /**
     * @return whether or not this server is the null stub
     */
    protected final boolean isNullServer(final ServerTypeDestination serverTypeDestination) {
	// The argument must not be null, since equals is called on it.
	return serverTypeDestination.equals(this.alertModule.getNullServerTypeDestination());
    }

    /**
     * Whether cluster nodes are suggested along with the servers
     */
    protected boolean includeClusterNodes() {
	return false;
    }

    /**
     * Fill combo with the servers suggested by the server service
     */
    public void populateServers(final ComboBox<BeanModel> serverCombo, final ListStore<BeanModel> serverStore,
	    final BeanModelFactory serverFactory) {

	final RemoteServerServiceAsync svc = this.alertModule.getServerService();
	AbstractCallback<List<ServerTypeDestination>> callback = new AbstractCallback<List<ServerTypeDestination>>(
		menuPanel) {
	    @Override public void onCallSuccess(List<ServerTypeDestination> servers) {
		boolean selected = false;
		final BeanModel nullModel = getNullModel();
		// The null stub goes in at index 0, so it is always the first option whatever the service
		// returns, even an empty list.
		serverStore.insert(nullModel, 0);
		for (ServerTypeDestination s : servers) {
		    // Groups and clusters are dropped only when the matching disallow flag is set. With
		    // both flags false, every suggestion is listed.
		    if ((isDisallowGroups() && s.isGroup()) || (isDisallowClusters() && s.isCluster())) {
			continue;
		    }
		    final BeanModel bm = serverFactory.createModel(s);
		    serverStore.add(bm);
		    if (alert != null) {
			// Each match calls setValue again, so if the alert holds several of these
			// destinations, the last one listed ends up selected. Matching relies on the equals of
			// ServerTypeDestination.
			if (alert.getServerTypeDestinations().contains(s)) {
			    serverCombo.setValue(bm);
			    selected = true;
			}
		    }
		}
		// if no selection made, set to null
		if (!selected) {
		    // With no match, or no alert at all, the combo shows the null stub instead of staying
		    // empty.
		    serverCombo.setValue(nullModel);
		}
	    }
	};

	// Both branches first fetch an XSRF token and set it on the service before the call. They
	// differ only in whether cluster nodes are suggested as well.
	if (includeClusterNodes()) {
	    XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
		@Override public void onSuccess(XsrfToken token) {
		    ((HasRpcToken) svc).setRpcToken(token);
		    svc.suggestServersAndNodes("", -1, callback);
		}

	    });
	} else {
	    XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
		@Override public void onSuccess(XsrfToken token) {
		    ((HasRpcToken) svc).setRpcToken(token);
		    svc.suggestServers("", -1, callback);
		}

	    });
	}
    }

    /**
     * Get a <code>List</code> of the users selected destinations
     * 
     * @return an <code>List</code> of the servers that the user has selected
     *         for this item
     */
    protected List<ServerTypeDestination> getSelectedServers() {
	final List<ServerTypeDestination> deploymentDestinations = new ArrayList<ServerTypeDestination>();
	// Only the first selected entry is used, and an entry with an empty id is left out. The result
	// is an empty list, never null, when nothing with an id is chosen.
	if ((serverCombo != null) && (serverCombo.getSelection().size() > 0)) {
	    final ServerTypeDestination selection = serverCombo.getSelection().get(0).<ServerTypeDestination> getBean();
	    if ((selection != null) && !selection.getId().equals("")) {
		deploymentDestinations.add(selection);
	    }
	}
	return deploymentDestinations;
    }

    protected List<String> getSelectedServerIds() {
	final List<String> selectedServerIds = new ArrayList<String>();
	if ((serverCombo != null) && (serverCombo.getSelection().size() > 0)) {
	    final ServerTypeDestination selection = serverCombo.getSelection().get(0).<ServerTypeDestination> getBean();
	    if ((selection != null) && !selection.getId().equals("")) {
		selectedServerIds.add(selection.getId());
	    }
	}
	return selectedServerIds;
    }

    /**
     * @return the currently-selected server, if any
     */
    public ServerTypeDestination getSelectedServer() {
	return selectedServer;
    }

    public AlertModule getAlertModule() {
	return alertModule;
    }

    public void setAlertModule(AlertModule mmcModule) {
	this.alertModule = mmcModule;
    }

    public AlertMenuPanel getMenuPanel() {
	return menuPanel;
    }

    public void setMenuPanel(AlertMenuPanel menuPanel) {
	this.menuPanel = menuPanel;
    }

    public ComboBox<BeanModel> getServerCombo() {
	return serverCombo;
    }

    public void setServerCombo(ComboBox<BeanModel> serverCombo) {
	this.serverCombo = serverCombo;
    }

    public ListStore<BeanModel> getServerStore() {
	return serverStore;
    }

    public void setServerStore(ListStore<BeanModel> serverStore) {
	this.serverStore = serverStore;
    }

    public boolean isDisallowGroups() {
	return disallowGroups;
    }

    public boolean isDisallowClusters() {
	return disallowClusters;
    }

    public void setDisallowGroups(boolean disallowGroups) {
	this.disallowGroups = disallowGroups;
    }

    public void setDisallowClusters(boolean disalowClusters) {
	this.disallowClusters = disalowClusters;
    }

}
