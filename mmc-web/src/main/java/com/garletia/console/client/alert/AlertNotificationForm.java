/*
 * Builds a GXT form that creates and edits alert notifications. A destination combo decides which
 * of the two sub-form definitions, Email or SNMP, is enabled, and a filter grid collects
 * field/value rows whose choices are loaded when the grid is built. createBean merges the chosen
 * destination, the enabled definition's bean and the grid rows into one AlertNotification. fetch,
 * save and delete each first obtain an XSRF token, set it on the alert service and only then call
 * that service. fetch also restores the destination, fills the matching sub-form and appends the
 * stored filters to the grid.
 */
package com.garletia.console.client.alert;

import com.extjs.gxt.ui.client.data.BaseModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.BoxComponentEvent;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.Format;
import com.extjs.gxt.ui.client.widget.VerticalPanel;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.SimpleComboBox;
import com.extjs.gxt.ui.client.widget.form.SimpleComboValue;
import com.extjs.gxt.ui.client.widget.grid.CellEditor;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.EditorGrid;
import com.extjs.gxt.ui.client.widget.grid.ExtendableRowEditor;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.console.XSRFUtils;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDefinitionType;
import com.garletia.console.alert.AlertDestination;
import com.garletia.console.alert.AlertDestinationType;
import com.garletia.console.alert.AlertNotification;
import com.garletia.console.alert.AlertSeverity;
import com.garletia.console.client.AlertsConstants;
import com.garletia.mmc.Server;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.mule.galaxy.ee.common.panel.BeanForm;
import org.mule.galaxy.ee.common.rpc.RemoteServerServiceAsync;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * Form to create and edit {@link AlertNotification}
 */
public class AlertNotificationForm extends BeanForm<AlertNotification> {

    /**
     * Shared by the form and its inner filter grid for button and field labels.
     */
    private final static AlertsConstants alertsConstants = AlertModule.getAlertsConstants();

    private final AlertModule alertModule;
    private final RemoteAlertServiceAsync alertService;
    private final RemoteServerServiceAsync serverService;
    /**
     * Assigned only in createFormPanel; getType, setType, createBean and fetch dereference it, so
     * they need the form panel to have been built first.
     */
    private ComboBox<ModelData> typeComboBox;
    /**
     * Assigned only in createFilterField; createBean and fetch read the grid through it.
     */
    private FilterField filterField;

    /**
     * Common type of the Email and SNMP definitions, so getFormDefinition can return both in one
     * array.
     */
    public interface ConcreteAlertNotificationFormDefinition extends BeanFormDefinition<AlertNotification> {
    }

    /**
     * Inner, non-static class: it reads the outer form's alertModule and error panel while
     * building its value lists.
     */
    public class FilterField {
        private static final String FIELD_COLUMN = "field";
        private static final String VALUE_COLUMN = "value";
        /**
         * Grid is 60 pixels while empty and hidden, 85 with one row, and 22 more per extra row, so
         * three rows give 85 + 22 + 22 = 129.
         */
        private static final int MIN_GRID_HEIGHT =60, MIN_GRID_HEIGHT_EXPANDED =85, GRID_HEIGHT_INCREMENT = 22;
        private Grid<BaseModel> grid;
        private final Button addButton = new Button(alertsConstants.add());
        /**
         * True from an Add click until the row editor closes, so that cancelling that first edit
         * drops the row Add has just appended.
         */
        boolean firstItemEdit;

        public FilterField(RemoteAlertServiceAsync alertService, RemoteServerServiceAsync serverService) {
            addButton.setId("ALERT_NOTIFICATION_BUTTON_ADD_ID");
            // The drop-down list view is given its id only after the base render has run.
            final SimpleComboBox<String> typeCombo = new SimpleComboBox<String>(){
                @Override
                protected void onRender(Element target, int index) {
                    super.onRender(target, index);
                    getListView().setId("ALERT_NOTIFICATION_COMBO_FILTER_ID");
                }
            };
            typeCombo.setId("ALERT_NOTIFICATION_COMBO_FILTER_ID");
            typeCombo.setForceSelection(true);
            typeCombo.setTriggerAction(ComboBox.TriggerAction.ALL);
            // Field choices are the names of the filter types, the same strings later stored in
            // the grid's field column and matched by extractValues.
            for (AlertNotificationFilterType filterType : AlertNotificationFilterType.values()) {
                typeCombo.add(filterType.getName());
            }

            final SimpleComboBox<String> valueCombo = new SimpleComboBox<String>(){
                @Override
                protected void onRender(Element target, int index) {
                    super.onRender(target, index);
                    getListView().setId("ALERT_NOTIFICATION_COMBO_FILTER_VALUE_LIST_ID");
                }
            };
            valueCombo.setId("ALERT_NOTIFICATION_COMBO_FILTER_VALUE_ID");
            valueCombo.setForceSelection(true);
            valueCombo.setTriggerAction(ComboBox.TriggerAction.ALL);

            // Filled asynchronously; the value combo copies the list when a field is picked, so
            // picking a field before the reply arrives shows a partial or empty list.
            final List<String> alerts = new ArrayList<String>();
            alertService.getAlertDefinitions(new AbstractCallback<List<AlertDefinition>>(getErrorPanel()) {
                public void onCallSuccess(List<AlertDefinition> result) {
                    for (AlertDefinition alert : result) {
                        alerts.add(alert.getName());
                    }
                }
            });

            final List<String> servers = new ArrayList<String>();
            // The server list is requested only after an XSRF token has been fetched and set on
            // the server service.
            XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
                @Override
                public void onSuccess(XsrfToken xsrfToken) {
                    ((HasRpcToken)serverService).setRpcToken(xsrfToken);
                    serverService.getServers(0, -1, new AbstractCallback<PagingLoadResult<Server>>(getErrorPanel()) {
                        public void onCallSuccess(PagingLoadResult<Server> result) {
                            for (Server server : result.getData()) {
                                servers.add(server.getName());
                            }
                        }
                    });
                }
            });

            // Severities and types are known locally, so these two lists are complete as soon as
            // the constructor returns.
            final List<String> severities = new ArrayList<String>();
            for (AlertSeverity severity : AlertSeverity.values()) {
                severities.add(severity.getName());
            }

            final List<String> types = new ArrayList<String>();
            for(AlertDefinitionType type: alertModule.getAlertTypeRendererFactory().getTypes()){
                types.add(type.getName());
            }

            List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

            ColumnConfig fieldColumn = new ColumnConfig();
            fieldColumn.setId(FIELD_COLUMN);
            fieldColumn.setHeaderHtml("Field");
            fieldColumn.setWidth(150);

            // The cell editor converts between the plain string held in the row and the combo's
            // own model, both ways.
            fieldColumn.setEditor(new ComboBoxCellEditor(typeCombo));
            configs.add(fieldColumn);

            ColumnConfig valueColumn = new ColumnConfig();
            valueColumn.setId(VALUE_COLUMN);
            valueColumn.setHeaderHtml("Value");
            valueColumn.setWidth(150);

            valueColumn.setEditor(new ComboBoxCellEditor(valueCombo));
            configs.add(valueColumn);

            // The delete column is the third column (index 2); the CellClick listener below relies
            // on that position.
            ColumnConfig deleteColumn = new ColumnConfig("delete", 25);
            deleteColumn.setRenderer(new GridCellRenderer<ModelData>() {
                public Object render(ModelData model, String property, ColumnData config, int rowIndex, int colIndex,
                                     ListStore<ModelData> store, Grid<ModelData> grid) {
                    // Each row's icon gets a distinct id by suffixing the row index, e.g. row 0
                    // ends in "DELETE_ID0".
                    return WidgetHelper.deleteImage(null, "ALERT_NOTIFICATION_ADD_ICON_DELETE_ID"
                            + rowIndex);
                }
            });

            configs.add(deleteColumn);

            final ListStore<BaseModel> store = new ListStore<BaseModel>();
            grid = new Grid<BaseModel>(store, new ColumnModel(configs));
            grid.setId("ALERT_NOTIFICATION_ADD_GRID_ID");

            typeCombo.addSelectionChangedListener(new SelectionChangedListener<SimpleComboValue<String>>() {

                public void selectionChanged(SelectionChangedEvent<SimpleComboValue<String>> se) {
                    // The value combo is left as it is here so the value already chosen is kept.
                    if (se.getSelectedItem() == null) {
                        return; // the row editor clears the combo once it has read it: the value stays
                    }
                    // The old selection and the old choices are both dropped before the list for
                    // the new field is added.
                    valueCombo.clear();
                    valueCombo.removeAll();
                    AlertNotificationFilterType filterType = AlertNotificationFilterType.fromString(se.getSelectedItem().getValue());
                    // Only these four types have a list to offer; for any other value the value
                    // combo stays empty.
                    switch (filterType) {
                        case ALERT :
                            valueCombo.add(alerts);
                            break;
                        case SERVER :
                            valueCombo.add(servers);
                            break;
                        case SEVERITY :
                            valueCombo.add(severities);
                            break;
                        case TYPE :
                            valueCombo.add(types);
                            break;
                    }
                }
            });

            grid.setAutoExpandColumn(VALUE_COLUMN);

            // Rows open for editing on a double click; a single click is left to the delete icon.
            ExtendableRowEditor<ModelData> rowEditor = new ExtendableRowEditor<ModelData>();
            rowEditor.setClicksToEdit(EditorGrid.ClicksToEdit.TWO);
            // On a cancel of the edit that Add started, the last row, which is the one Add
            // appended, is removed and the grid shrinks. A cancel on an existing row removes
            // nothing.
            rowEditor.addListener(Events.BeforeCancelEdit, new Listener<BoxComponentEvent>(){
                @Override
                public void handleEvent(BoxComponentEvent be) {
                    if(firstItemEdit){
                        BaseModel data = store.getAt(store.getCount()-1);
                        store.remove(data);
                        decreaseHeight(store);
                    }
                    firstItemEdit=false;
                }
            });
            // Clearing the flag on every close means a later cancel on a row that was already
            // there never deletes it.
            rowEditor.addListener(Events.Hide, new Listener<BaseEvent>(){ // saved, with or without changes, or cancelled
                @Override
                public void handleEvent(BaseEvent be) {
                    firstItemEdit=false;
                }
            });

            grid.addPlugin(rowEditor);
            grid.setAutoWidth(true);
            grid.setHeight(MIN_GRID_HEIGHT);
            // A click in the delete column removes that row at once, whether or not it is being
            // edited, and then resizes the grid.
            grid.addListener(Events.CellClick, new Listener<GridEvent<BaseModel>>() {
                public void handleEvent(GridEvent<BaseModel> event) {
                    if (event.getColIndex() == 2) {
                        BaseModel data = store.getAt(event.getRowIndex());
                        store.remove(data);
                        decreaseHeight(store);
                    }
                }
            });
            // Stays hidden until increaseHeight shows it for the first row.
            grid.hide();

            addButton.addSelectionListener(new SelectionListener<ButtonEvent>() {
                public void componentSelected(ButtonEvent event) {
                    // Appends a default severity row first, so the editor below can open on the
                    // last row and the user edits it rather than starting blank.
                    add(AlertNotificationFilterType.SEVERITY, AlertSeverity.INFORMATION.getName());
                    // Set before startEditing so a cancel of this edit already sees the flag.
                    firstItemEdit=true;
                    rowEditor.startEditing(store.getCount() - 1, false);
                }
            });
        }

        /**
         * Called before the row is added to the store, so a count of 0 means the first row: the
         * grid is shown at 85. Otherwise it grows by 22.
         */
        private void increaseHeight(ListStore<BaseModel> store){
            if(store.getCount()==0){
                grid.show();
                grid.setHeight(MIN_GRID_HEIGHT_EXPANDED);
            }
            else
                grid.setHeight(grid.getHeight() + GRID_HEIGHT_INCREMENT);
        }

        /**
         * Called after the row has been removed, so the count is the new one. At 0 it hides at 60,
         * at 1 it resets to 85, otherwise it shrinks by 22; e.g. removing from three rows (129)
         * gives 107.
         */
        private void decreaseHeight(ListStore<BaseModel> store){
            if(store.getCount()==0){
                grid.setHeight(MIN_GRID_HEIGHT);
                grid.hide();
            }else if(store.getCount()==1){
                grid.setHeight(MIN_GRID_HEIGHT_EXPANDED);
            }else
                grid.setHeight(grid.getHeight()  - GRID_HEIGHT_INCREMENT);
        }
        /**
         * Returns a new panel on each call, holding the same grid and button instances.
         */
        public Widget getWidget() {
            VerticalPanel cp = new VerticalPanel();
            cp.add(grid);
            cp.add(addButton);
            return cp;
        }

        /**
         * Walks every row in order and keeps the values whose field equals this type's name.
         * Duplicates are kept, and a type with no rows gives an empty list.
         */
        private List<String> extractValues(AlertNotificationFilterType type){
            List<String> values = new LinkedList<String>();
            for (BaseModel model : grid.getStore().getModels()) {
                if (type.getName().equals(model.get(FIELD_COLUMN))) {
                    values.add((String) model.get(VALUE_COLUMN));
                }
            }
            return values;
        }

        public List<String> getAlertNames() {
            return extractValues(AlertNotificationFilterType.ALERT);
        }

        public List<String> getAlertTypes() {
            return extractValues(AlertNotificationFilterType.TYPE);
        }

        public List<String> getServers() {
            return extractValues(AlertNotificationFilterType.SERVER);
        }

        public List<String> getSeverities() {
            return extractValues(AlertNotificationFilterType.SEVERITY);
        }

        /**
         * Appends rows without clearing existing ones, grouped as alert names, types, servers,
         * then severities. A null list is skipped.
         */
        public void populate(AlertNotification result) {
            if (result.getAlertNames() != null) {
                for (String name : result.getAlertNames()) {
                    add(AlertNotificationFilterType.ALERT, name);
                }
            }
            if (result.getAlertTypes() != null) {
                for (String type : result.getAlertTypes()) {
                    add(AlertNotificationFilterType.TYPE, type);
                }
            }
            if (result.getServers() != null) {
                for (String server : result.getServers()) {
                    add(AlertNotificationFilterType.SERVER, server);
                }
            }
            if (result.getSeverities() != null) {
                for (String severity : result.getSeverities()) {
                    add(AlertNotificationFilterType.SEVERITY, severity);
                }
            }
        }

        /**
         * Resizes first, while the store still holds the old count that increaseHeight tests, then
         * appends the row with the type's name and the value.
         */
        public void add(AlertNotificationFilterType type, String value) {
            increaseHeight(grid.getStore());
            BaseModel model = new BaseModel();
            model.set(FIELD_COLUMN, type.getName());
            model.set(VALUE_COLUMN, value);
            grid.getStore().add(model);
        }
    }


    private EmailAlertNotificationFormDefinition emailAlertNotificationFormDefinition = new EmailAlertNotificationFormDefinition();
    private SNMPAlertNotificationFormDefinition snmpAlertNotificationFormDefinition = new SNMPAlertNotificationFormDefinition();
    /**
     * One factory for the class, used to turn each loaded AlertDestination into combo model data.
     */
    private static BeanModelFactory ALERT_DESTINATION_FACTORY = BeanModelLookup.get().getFactory(AlertDestination.class);

    /**
     * Every validation event re-evaluates isInputValid and enables the save button only when the
     * input passes.
     */
    public AlertNotificationForm(AlertModule alertModule, ErrorPanel errorPanel) {
        super(errorPanel);
        this.alertModule = alertModule;
        this.alertService = alertModule.getAlertService();
        this.serverService = alertModule.getServerService();
        addValidationEventListener(new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent event) {
                saveButton.setEnabled(isInputValid());
            }
        });
    }

    /**
     * The filter grid is added before the destination combo, and typeComboBox is assigned here.
     */
    protected FormPanel createFormPanel() {
        FormPanel formFanel = super.createFormPanel();
        formFanel.add(createFilterField());
        typeComboBox = createTypeComboBox();
        formFanel.add(typeComboBox);
        return formFanel;
    }


    /**
     * The grid rows hold strings while the combo works with its own model objects; this editor
     * translates between the two. Null passes through both ways.
     */
    static class ComboBoxCellEditor extends CellEditor {
        private final SimpleComboBox<String> comboBox;

        public ComboBoxCellEditor(SimpleComboBox<String> comboBox) {
            super(comboBox);
            this.comboBox = comboBox;
        }

        @Override
        public Object preProcessValue(Object value) {
            if(value == null){
                return value;
            }
            // The row's string is turned into the combo model carrying that text, so the editor
            // opens with the current value selected.
            return comboBox.findModel(value.toString());
        }

        @Override
        public Object postProcessValue(Object value) {
            if(value == null){
                return value;
            }
            // Only the "value" property of the chosen model is written back into the row.
            return ((ModelData) value).get("value");
        }
    }

    /**
     * The grid-plus-button panel is wrapped in an AdapterField so it can sit in the form panel
     * under a field label.
     */
    private Field<?> createFilterField() {
        filterField = new FilterField(alertService, serverService);
        AdapterField field = new AdapterField(filterField.getWidget());
        field.setFieldLabel(alertsConstants.filter());
        field.getElement().setId("ALERT_NOTIFICATION_LABEL_FILTER_ID");
        return field;
    }


    /**
     * The store is filled asynchronously with bean models of every destination. Each model exposes
     * "name", which is shown, and "type", which the selection listener and getType read.
     */
    private ComboBox<ModelData> createTypeComboBox() {
        ListStore<ModelData> store = new ListStore<ModelData>();
        store.setMonitorChanges(true);
        alertService.getAlertDestinations(new AbstractCallback<List<AlertDestination>>(getErrorPanel()) {
            public void onCallSuccess(List<AlertDestination> result) {
                for (AlertDestination alertDestination : result) {
                    store.add(ALERT_DESTINATION_FACTORY.createModel(alertDestination));
                }
            }
        });

        ComboBox<ModelData> type = new ComboBox<ModelData>(){
            @Override
            protected void onRender(Element target, int index) {
                super.onRender(target,index);
                getListView().setId("ALERT_NOTIFICATION_COMBO_DESTINATION_LIST_ID");
            }
        };
        type.setId("ALERT_NOTIFICATION_COMBO_DESTINATION_ID");
        type.setStore(store);
        type.setTriggerAction(ComboBox.TriggerAction.ALL);
        type.setForceSelection(true);
        type.setAllowBlank(false);
        type.setDisplayField("name");
        type.setFieldLabel(alertsConstants.destination());
        type.setEditable(false);
        panel.add(type);
        // A new destination disables all sub-forms, enables only the one for its type and disables
        // save until a validation event enables it again.
        type.addSelectionChangedListener(new SelectionChangedListener<ModelData>() {

            public void selectionChanged(SelectionChangedEvent<ModelData> event) {
                disableAll();
                AlertDestinationType selectedItemType = (AlertDestinationType) event.getSelectedItem().get("type");
                switch (selectedItemType) {
                    case Email : enable(emailAlertNotificationFormDefinition);
                        break;
                    case SNMP : enable(snmpAlertNotificationFormDefinition);
                        break;
                }
                saveButton.disable();
            }
        });
        return type;
    }
    /**
     * Reads "type" from whichever model the combo holds: a bean model from the loaded store or the
     * BaseModel built by setType.
     */
    protected AlertDestinationType getType() {
        return (AlertDestinationType) typeComboBox.getValue().get("type");
    }

    @Override public ConcreteAlertNotificationFormDefinition[] getFormDefinition() {
        return new ConcreteAlertNotificationFormDefinition[] {emailAlertNotificationFormDefinition, snmpAlertNotificationFormDefinition};
    }

    /**
     * Sets a freshly built model holding only name and type, not one of the store's entries.
     */
    protected void setType(String name, AlertDestinationType type) {
        typeComboBox.setValue(createModelType(name, type));
    }

    private BaseModel createModelType(String name, AlertDestinationType type) {
        BaseModel model = new BaseModel();
        model.set("type", type);
        model.set("name", name);
        return model;
    }

    protected String getBeanTypeLabel() {
       return "Alert Notification";
    }

    /**
     * The enabled definition builds the bean for the chosen destination type; any other type
     * throws. The destination, its type and the four filter lists are then copied onto it.
     */
    @Override protected AlertNotification createBean() {
        AlertDestinationType type = getType();
        AlertNotification alertNotification;

        switch (type) {
            case Email:
                alertNotification = emailAlertNotificationFormDefinition.createBean();
                break;
            case SNMP:
                alertNotification = snmpAlertNotificationFormDefinition.createBean();
                break;
            default: throw new IllegalArgumentException(Format.substitute("Unknown type <{0}>", type));
        }
        alertNotification.setDestination((String) typeComboBox.getValue().get("name"));
        alertNotification.setDestinationType((AlertDestinationType) typeComboBox.getValue().get("type"));
        alertNotification.setAlertNames(filterField.getAlertNames());
        alertNotification.setAlertTypes(filterField.getAlertTypes());
        alertNotification.setServers(filterField.getServers());
        alertNotification.setSeverities(filterField.getSeverities());
        return alertNotification;
    }

    /**
     * The caller's callback gets the result before the form is filled in; then the destination,
     * the matching sub-form and the filter rows are set from it.
     */
    @Override protected void fetch(final String id, final AsyncCallback<AlertNotification> callback) {
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            @Override
            public void onSuccess(XsrfToken xsrfToken) {
                ((HasRpcToken)alertService).setRpcToken(xsrfToken);
                alertService.getAlertNotification(id, new AbstractCallback<AlertNotification>(getErrorPanel()) {
                    @Override public void onCallSuccess(AlertNotification result) {
                        callback.onSuccess(result);

                        AlertDestinationType type = result.getDestinationType();
                        setType(result.getDestination(), type);

                        switch (type) {
                            case Email:
                                emailAlertNotificationFormDefinition.populateFields(result);
                                enable(emailAlertNotificationFormDefinition);
                                break;
                            case SNMP:
                                snmpAlertNotificationFormDefinition.populateFields(result);
                                enable(snmpAlertNotificationFormDefinition);
                                break;
                        }
                        // Appends to the grid, so the stored filters follow any rows already
                        // present.
                        filterField.populate(result);
                    }

                    // Server errors go straight to the caller's callback.
                    @Override protected void onCallFailure(Throwable caught) {
                        callback.onFailure(caught);
                    }
                });
            }
        });
    }

    /**
     * The caller's callback is passed directly, so it receives the save result unchanged.
     */
    @Override protected void save(final AlertNotification alertNotification, final AsyncCallback<Void> callback) {
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            @Override
            public void onSuccess(XsrfToken xsrfToken) {
                ((HasRpcToken)alertService).setRpcToken(xsrfToken);
                alertService.saveAlertNotification(alertNotification, callback);
            }

        });
    }


    /**
     * Shows the failure's message in the form's error panel.
     */
    protected void onSaveFailure(Throwable caught) {
        getErrorPanel().setMessage(caught.getMessage());
    }

    /**
     * Deletes by id once the token is set; the caller's callback gets the outcome directly.
     */
    @Override protected void delete(final String id, final AsyncCallback<Void> callback) {
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            @Override
            public void onSuccess(XsrfToken xsrfToken) {
                ((HasRpcToken)alertService).setRpcToken(xsrfToken);
                alertService.deleteAlertNotification(id, callback);
            }
        });
    }
}
