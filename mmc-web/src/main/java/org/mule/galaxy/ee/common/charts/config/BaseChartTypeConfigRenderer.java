/*
 * Builds and reads the form that configures one ChartDefinition: a required display name and, when
 * aggregate support is on, a server combo box that is filled asynchronously after an XSRF token is
 * fetched. renderConfigurationPanel must run before validate or saveConfiguration, because those
 * read the chartName and serverCombo fields it creates. A combo selection writes the chosen
 * destination both to selectedServer and straight into the chart definition, then calls one of two
 * overridable hooks depending on whether it is a group. saveConfiguration copies the name, the
 * selected server and the metric and unit of the definition's type, looked up through the
 * ChartDefinitionTypes that setChartDefinitionTypes supplies. The group and cluster flags take
 * effect when the combo is built and when the server list arrives, so they must be set before
 * then.
 */
package org.mule.galaxy.ee.common.charts.config;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.CheckBoxGroup;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.console.XSRFUtils;
import com.garletia.console.client.server.ServerUIUtil;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.mule.galaxy.ee.common.charts.ChartDefinitionType;
import org.mule.galaxy.ee.common.charts.ChartDefinitionTypes;
import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.ee.common.rpc.RemoteServerServiceAsync;
import org.mule.galaxy.web.client.ui.field.BasicComboBox;
import org.mule.galaxy.web.client.ui.field.RequiredTextField;
import org.mule.galaxy.web.client.ui.validator.FieldNotEmptyValidator;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class BaseChartTypeConfigRenderer  implements ConfigurableChartRenderer, ConfigurableAggregateChartRenderer {

    /**
     * The definition being edited; saveConfiguration and the combo listener write into this object
     * directly rather than into a copy.
     */
    protected ChartDefinition chartDefinition;

    protected TextField<String> chartName;

    /**
     * Decides whether renderConfigurationPanel adds the server combo and whether validate and
     * saveConfiguration touch it, so it must keep the value it had at render time.
     */
    private boolean enableAggregateSupport;

    /** Aggregate support field **/
    protected ComboBox<BeanModel> serverCombo;
    /**
     * Holds BeanModel wrappers of the destinations that pass the filters; rows arrive later, when
     * the asynchronous server call succeeds.
     */
    protected ListStore<BeanModel> serverStore;

    protected RemoteMmcServiceAsync serverService;

    /** Currently selected server */
    private ServerTypeDestination selectedServer;

    /**
     * Set to true by the constructor; when true, group destinations are dropped from the store and
     * the combo is labelled "Server" instead of "Server or Group".
     */
    private boolean disallowGroups;

    /**
     * Set to true by the constructor; when true, the loaded server list passes through
     * ServerUIUtil.removeClusters before per-destination filtering.
     */
    private boolean disallowClusters;

    private CheckBoxGroup advOptionsCheckBoxGroup;

    private CheckBox showMovingAvg;
    private CheckBox showMinimum;
    private CheckBox showMaximum;

    /**
     * Number of seconds for the moving average; enabled only while showMovingAvg is checked.
     */
    private TextField<String> movingAvgConst;

    /** Beans for Server Store **/
    public final BeanModelFactory serverTypeBeanFactory = BeanModelLookup.get().getFactory(
            ServerTypeDestination.class);

    /**
     * Must be set through setChartDefinitionTypes before saveConfiguration, which looks up the
     * definition's type here.
     */
    private ChartDefinitionTypes chartDefinitionTypes;

    /** Constructor without Aggregate support **/
    public BaseChartTypeConfigRenderer( //
            RemoteMmcServiceAsync serverService, //
            ChartDefinition chartDefinition) {
        // Delegates with aggregate support off, so no server combo is rendered or validated.
        this(serverService, chartDefinition, false);
    }

    /** Constructor with Aggregate support **/
    public BaseChartTypeConfigRenderer( //
            RemoteMmcServiceAsync serverService, //
            ChartDefinition chartDefinition, //
            boolean enableAggregateSupport) {
        this.chartDefinition = chartDefinition;
        this.serverService = serverService;
        this.enableAggregateSupport = enableAggregateSupport;
        setDisallowGroups(true); // By Default do not allow server Groups 
        setDisallowClusters(true); // By Default do not allow server clusters
    }

    /**
     * Creates the name field, seeded from the definition's current name, plus the server combo
     * when aggregate support is on; calling it again replaces the field references with new
     * widgets.
     */
    public void renderConfigurationPanel(LayoutContainer panel) {
        chartName = new TextField<String>();
        // The validator together with setAllowBlank(false) makes an empty name fail validate().
        chartName.setValidator(new FieldNotEmptyValidator());
        chartName.setFieldLabel("Display Name");
        chartName.setAllowBlank(false);
        chartName.setToolTip("A display name for this chart");
        chartName.setValue(chartDefinition.getName());
        panel.add(chartName);

        if (enableAggregateSupport) {
            panel.add(renderServersComboBox());
        }
    }

    /** Retrieve servers that will be used to create the chart **/
    protected List<ServerTypeDestination> getSelectedServers() {

       // Yields at most one destination, since only the first selected item is read; a destination
       // with an empty id, such as the one from getNullServerTypeDestination, is left out, so
       // choosing "None" gives an empty list.
       List<ServerTypeDestination> deploymentDestinations = new ArrayList<ServerTypeDestination>();

        /** Aggregate Support **/
        if (serverCombo != null && serverCombo.getSelection().size() > 0) {
            final ServerTypeDestination selection = serverCombo.getSelection().get(0).<ServerTypeDestination> getBean();
            if (selection != null && !selection.getId().equals("")) {
                deploymentDestinations.add(selection);
            }
        }

        return deploymentDestinations;
    }


    /** Retrieve ids of the servers that will be used to create the chart **/
    protected List<String> getSelectedServerIds() {

       // Same selection rule as getSelectedServers but collects ids: a selected destination with
       // id "web1" gives ["web1"], while no selection or an empty id gives an empty list.
       List<String> selectedServerIds = new ArrayList<String>();

        /** Aggregate Support **/
        if (serverCombo != null && serverCombo.getSelection().size() > 0) {
            final ServerTypeDestination selection = serverCombo.getSelection().get(0).<ServerTypeDestination> getBean();
            if (selection != null && !selection.getId().equals("")) {
                selectedServerIds.add(selection.getId());
            }
        }

        return selectedServerIds;
    }

    /**
     * Overwrites the name, the destination (aggregate case only), the metric and the unit; the
     * metric is reset to the type's statistic id, so configureMetric substitutions must come after
     * this call. getSelectedServer stays null until the combo fires a selection.
     */
    @SuppressWarnings("unchecked")
    public void saveConfiguration() {
        chartDefinition.setName(chartName.getValue());
        if (enableAggregateSupport) {
            chartDefinition.setServerTypeDestination(getSelectedServer());
        }
        chartDefinition.setMetric(getChartDefinitionType().getStatisticId());
        chartDefinition.setUnit(getChartDefinitionType().getUnit());
    }

    protected ChartDefinitionType getChartDefinitionType() {
        // Finds the type by the definition's type id, so it needs setChartDefinitionTypes to have
        // been called first.
        return chartDefinitionTypes.getType(chartDefinition.getType());
    }

    public void setChartDefinitionTypes(ChartDefinitionTypes chartDefinitionTypes) {
        this.chartDefinitionTypes = chartDefinitionTypes;
    }

    public boolean validate() {
        boolean ok = true;
        // Uses &= rather than &&, so every field is validated and shows its own error even after
        // an earlier one fails.
        ok &= chartName.validate();
        if (enableAggregateSupport) {
            ok &= serverCombo.validate();
        }
        return ok;
    }

    public void invalidateName(String message) {
        // Forces the name field into the invalid state with the caller's message, whatever its
        // current value.
        chartName.forceInvalid(message);
    }

    public String getHelpText() {
        return null;
    }

    /** Placeholder destination standing for "no server" **/
    protected ServerTypeDestination getNullServerTypeDestination() {
        // Each call builds a new destination with an empty id and the label "None"; the empty id
        // is what getSelectedServers and getSelectedServerIds filter out.
        return new ServerTypeDestination("", "None");
    }

    public Collection<Field> getAdvancedFields() {
        // Returns an empty collection until renderAdvancedOptions has built
        // advOptionsCheckBoxGroup.
        Collection<Field> f = new ArrayList<Field>();
        if (advOptionsCheckBoxGroup != null) {
            f.add(advOptionsCheckBoxGroup);
        }
        return f;
    }

    private com.extjs.gxt.ui.client.widget.form.ComboBox renderServersComboBox() {

        // Set serverStore ListStore
        serverStore = new ListStore<BeanModel>();
        serverStore.setMonitorChanges(true);

        serverCombo = new BasicComboBox<BeanModel>();
        // With blank disallowed and a zero validation delay, an empty selection fails validate()
        // and the error shows as soon as the field loses focus.
        serverCombo.setAllowBlank(false);
        serverCombo.setValidateOnBlur(true);
        serverCombo.setValidationDelay(0);
        // The label reflects disallowGroups at this moment; changing the flag later does not
        // relabel the combo.
        if (disallowGroups) {
            serverCombo.setFieldLabel("Server");
        } else {
            serverCombo.setFieldLabel("Server or Group");
        }

        // Returns before any server is loaded; rows are added to the store only when the RPC
        // succeeds, after the combo is already bound to it.
        populateServers(serverStore, serverTypeBeanFactory);

        serverCombo.setStore(serverStore);
        serverCombo.setEmptyText("None");

        serverCombo.addSelectionChangedListener(new SelectionChangedListener<BeanModel>() {
            public void selectionChanged(SelectionChangedEvent<BeanModel> se) {
                // The chosen destination is stored in two places, selectedServer for
                // saveConfiguration and the chart definition itself, so the definition reflects
                // the choice even before saving.
                ServerTypeDestination selectedServer = se.getSelectedItem().<ServerTypeDestination> getBean();
                setSelectedServer(selectedServer);
                chartDefinition.setServerTypeDestination(selectedServer);
                // Group selections go to onServerGroupSelection and all others to
                // onServerSelection; both are empty here so subclasses can react.
                if (selectedServer.isGroup()) {
                    onServerGroupSelection(selectedServer);
                } else {
                    onServerSelection(selectedServer);
                }
            }
        });
        return serverCombo;
    }

    /** Override in case you want to trigger a server group selection event **/
    public void onServerGroupSelection(ServerTypeDestination selectedServer) {
    }

    /** Override in case you want to trigger a server selection event **/
    public void onServerSelection(ServerTypeDestination selectedServer) {
    }

    /** Load the allowed servers into the store **/
    private void populateServers(final ListStore<BeanModel> serverStore, final BeanModelFactory serverFactory) {
        // Fetches an XSRF token first and attaches it to serverService, which must implement
        // HasRpcToken, before asking for servers; the server request is made only inside the token
        // callback.
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {

            public void onSuccess(XsrfToken xsrfToken) {

                ((HasRpcToken) serverService).setRpcToken(xsrfToken);
                serverService.suggestServers("", -1, new AbstractCallback<List<ServerTypeDestination>>(null) {
            @Override
                    public void onCallSuccess(List<ServerTypeDestination> servers) {
                        // Clusters are removed before the per-destination check, so when
                        // disallowClusters is true a cluster never reaches isDestinationAllowed.
                        if (disallowClusters) {
                            servers = ServerUIUtil.removeClusters(servers);
                        }
                        for (ServerTypeDestination s : servers) {
                            // Rejected destinations are skipped, and the rest are wrapped as
                            // BeanModels in the order the service returned them.
                            if (!isDestinationAllowed(s)) {
                                continue;
                            }
                            final BeanModel bm = serverFactory.createModel(s);
                            serverStore.add(bm);
                        }
                    }
                });
            }

        });
    }

    protected boolean isDestinationAllowed(ServerTypeDestination s) {
        // Non-group destinations are always allowed; a group is allowed only when disallowGroups
        // is false. Subclasses can override this to filter further.
        final boolean result = (s.isGroup() ? !isDisallowGroups() : true);
        return result;
    }

    /**
     * Builds a vertical checkbox group with maximum and minimum checked and moving average
     * unchecked, adds it to the given panel, and makes it what getAdvancedFields returns.
     */
    private void renderAdvancedOptions(LayoutContainer panel) {

        // Set Advanced Options
        advOptionsCheckBoxGroup = new CheckBoxGroup();
        advOptionsCheckBoxGroup.setOrientation(Style.Orientation.VERTICAL);
        advOptionsCheckBoxGroup.setFieldLabel("Advanced");

        showMaximum = new CheckBox();
        showMaximum.setBoxLabel("Show maximum");
        showMaximum.setValue(true);

        showMinimum = new CheckBox();
        showMinimum.setBoxLabel("Show minimum");
        showMinimum.setValue(true);

        HorizontalPanel horizPanel = new HorizontalPanel();
        showMovingAvg = new CheckBox();
        showMovingAvg.setBoxLabel("Show moving average over number of seconds:");
        showMovingAvg.setValue(false);
        // Keeps the seconds field's enabled state in step with the checkbox, which is why the
        // field starts disabled while the box starts unchecked.
        showMovingAvg.addListener(Events.Change, new Listener<FieldEvent>() {
            public void handleEvent(FieldEvent event) {
                movingAvgConst.setEnabled((Boolean) event.getValue());
            }
        });

        horizPanel.add(showMovingAvg);

        movingAvgConst = new RequiredTextField<String>();
        movingAvgConst.setWidth("30");
        movingAvgConst.setEnabled(false);
        horizPanel.add(movingAvgConst);

        // The checkbox and its seconds field share a horizontal panel, wrapped in an AdapterField
        // so the pair can sit inside the checkbox group.
        AdapterField movingAvgAdapter = new AdapterField(horizPanel);

        advOptionsCheckBoxGroup.add(showMaximum);
        advOptionsCheckBoxGroup.add(showMinimum);
        advOptionsCheckBoxGroup.add(movingAvgAdapter);

        panel.add(advOptionsCheckBoxGroup);

    }

    /**
     * Substitutes values into numbered placeholders of the metric template: metric "x.{0}.y.{1}"
     * with values "a","b" becomes "x.a.y.b". Placeholders without a value stay as they are, and
     * extra values are ignored.
     */
    protected void configureMetric(String... values) {
        String metric = getChartDefinition().getMetric();
        for (int i = 0 ; metric != null && i < values.length; i++) { // a type may have no statistic (Service Queue Time)
            metric = metric.replace("{" + i + "}", values[i]);
        }
        getChartDefinition().setMetric(metric);
    }

   /** Getters & Setters **/

    public CheckBoxGroup getCheckBoxGroup() {
        return advOptionsCheckBoxGroup;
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

    /**
     * Null until the combo reports a selection or setSelectedServer is called.
     */
    public ServerTypeDestination getSelectedServer() {
        return selectedServer;
    }

    public void setSelectedServer(ServerTypeDestination selectedServer) {
        this.selectedServer = selectedServer;
    }

    public boolean isDisallowGroups() {
        return disallowGroups;
    }

    /**
     * Takes effect only if called before the combo is rendered and before the server list arrives.
     */
    public void setDisallowGroups(boolean disallowGroups) {
        this.disallowGroups = disallowGroups;
    }

    public boolean isEnableAggregateSupport() {
        return enableAggregateSupport;
    }

    public void setEnableAggregateSupport(boolean enableAggregateSupport) {
        this.enableAggregateSupport = enableAggregateSupport;
    }

    public ChartDefinition getChartDefinition() {
        return chartDefinition;
    }

    /**
     * Returns the service passed to the constructor, typed as RemoteServerServiceAsync.
     */
    public RemoteServerServiceAsync getServerService() {
        return serverService;
    }

    public boolean isDisallowClusters()
    {
        return disallowClusters;
    }

    public void setDisallowClusters(boolean disallowClusters)
    {
        this.disallowClusters = disallowClusters;
    }

}
