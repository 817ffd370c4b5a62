/*
 * Edits one alert destination whose fields depend on its type: a type combo box decides which of
 * two per-type form definitions (email or SNMP) is enabled, and that definition builds or fills
 * the AlertDestination bean. Loading, saving and deleting each first get an XSRF token through
 * XSRFUtils and set it on the async service, and only then make the remote call. On fetch, the
 * type is put in the combo and the matching definition is enabled and populated before the
 * caller's callback runs. The save button follows the validation listener, which also requires a
 * valid type selection.
 */
package com.garletia.console.client.alert;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BaseModel;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.Format;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.garletia.console.XSRFUtils;
import com.garletia.console.alert.AlertDestination;
import com.garletia.console.alert.AlertDestinationType;
import com.garletia.console.client.AlertsConstants;

import org.mule.galaxy.ee.common.panel.BeanForm;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class AlertDestinationForm extends BeanForm<AlertDestination> {
    private final RemoteAlertServiceAsync alertService;
    /**
     * Assigned in createFormPanel, not the constructor; getType and setType dereference it, so
     * they depend on the form panel having been built first.
     */
    private ComboBox<ModelData> typeComboBox;

    /**
     * One instance per type, shared by the selection listener, createBean and fetch, so enabling,
     * populating and building a bean all use the same field set.
     */
    private final EmailAlertDestinationFormDefinition emailAlertDestinationFormDefinition;
    private final SNMPAlertDestinationFormDefinition snmpAlertDestinationFormDefinition;

    private static final AlertsConstants alertConstants = GWT.create(AlertsConstants.class);

    public AlertDestinationForm(RemoteAlertServiceAsync alertService, ErrorPanel errorPanel) {
        super(errorPanel);
        this.alertService = alertService;

        emailAlertDestinationFormDefinition = new EmailAlertDestinationFormDefinition();
        snmpAlertDestinationFormDefinition = new SNMPAlertDestinationFormDefinition();

        // Re-evaluates validity on every validation event, so the save button is on only when the
        // inherited checks and the type combo both pass.
        addValidationEventListener(new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent event) {
                saveButton.setEnabled(isInputValid());
            }
        });
    }

    @Override
    protected boolean isInputValid() {
        return super.isInputValid() && !isFieldInvalid(typeComboBox);
    }

    /**
     * Builds a new array on each call holding both definitions, email first and SNMP second.
     */
    public ConcreteAlertDestinationFormDefinition[] getFormDefinition() {
        return new ConcreteAlertDestinationFormDefinition[]{
                emailAlertDestinationFormDefinition,
                snmpAlertDestinationFormDefinition
        };
    }

    protected FormPanel createFormPanel() {
        FormPanel formFanel =
                super.createFormPanel();

        typeComboBox = createTypeComboBox();
        formFanel.add(typeComboBox);

        return formFanel;
    }

    /**
     * Builds the destination type combo box; selecting a type enables the matching form definition.
     */
    private ComboBox<ModelData> createTypeComboBox() {
        ListStore<ModelData> store = getTypes();

        // Anonymous subclass that gives the drop-down list view a fixed id; the list view exists
        // only after super.onRender has run.
        ComboBox<ModelData> type = new ComboBox<ModelData>() {
            @Override
            protected void onRender(Element parent, int index) {
                super.onRender(parent, index);
                getListView().setId("ALERT_DESTINATION_PANEL_COMBO_TYPE_LIST_ID");
            }
        };

        type.setId("ALERT_DESTINATION_PANEL_COMBO_TYPE_ID");
        type.setStore(store);
        // TriggerAction.ALL shows every type on trigger instead of filtering by typed text; with
        // forced selection, no blank and no editing, the value can only be one of the store's
        // entries.
        type.setTriggerAction(ComboBox.TriggerAction.ALL);
        type.setForceSelection(true);
        type.setAllowBlank(false);
        // The visible text is the model's "name" entry, which createModelType sets from the enum's
        // toString.
        type.setDisplayField("name");
        type.setFieldLabel("Type");
        type.setEditable(false);
        panel.add(type);

        type.addSelectionChangedListener(new SelectionChangedListener<ModelData>() {
            public void selectionChanged(SelectionChangedEvent<ModelData> event) {
                // Clears any definition enabled earlier, so switching from Email to SNMP leaves
                // only the SNMP fields active.
                disableAll();

                // Reads the enum stored under "enum" by createModelType rather than parsing the
                // display name.
                AlertDestinationType selectedItem = (AlertDestinationType) event.getSelectedItem().get("enum");

                switch (selectedItem) {
                    case Email:
                        enable(emailAlertDestinationFormDefinition);
                        break;
                    case SNMP:
                        enable(snmpAlertDestinationFormDefinition);
                }

                // Saving stays off after a type change until the next validation event sets it
                // from isInputValid.
                saveButton.disable();
            }
        });

        return type;
    }

    protected ListStore<ModelData> getTypes() {
        ListStore<ModelData> store = new ListStore<ModelData>();

        // One model per enum constant; sorting by display name makes the list order independent of
        // declaration order.
        for (AlertDestinationType type : AlertDestinationType.values()) {
            store.add(createModelType(type));
        }

        store.sort("name", Style.SortDir.ASC);

        return store;
    }

    protected AlertDestinationType getType() {
        // Maps the display name back through fromString, so toString and fromString must agree,
        // and a type must already be selected.
        return AlertDestinationType.fromString((String) typeComboBox.getValue().get("name"));
    }

    protected void setType(AlertDestinationType type) {
        // Sets a fresh model rather than the one held in the store; it carries the same "name" and
        // "enum" entries that getType and the display field read.
        typeComboBox.setValue(createModelType(type));
    }

    private BaseModel createModelType(final AlertDestinationType type) {
        BaseModel model = new BaseModel();
        model.set("name", type.toString());
        model.set("enum", type);
        return model;
    }

    protected String getBeanTypeLabel() {
        return "Alert Destination";
    }

    @Override
    protected AlertDestination createBean() {
        // Hands off to the definition for the selected type, which builds the bean from its own
        // fields; a type with no case raises IllegalArgumentException naming that type.
        final AlertDestinationType type = getType();

        AlertDestination alertDestination;

        switch (type) {
            case Email:

                alertDestination = emailAlertDestinationFormDefinition.createBean();
                break;

            case SNMP:
                alertDestination = snmpAlertDestinationFormDefinition.createBean();
                break;

            default:
                throw new IllegalArgumentException(Format.substitute("Unknown type <{0}>", type));
        }

        return alertDestination;
    }

    @Override
    protected void fetch(final String id, final AsyncCallback<AlertDestination> callback) {
        // The token is fetched first and set on the service proxy before the RPC, so the request
        // carries the freshly issued XSRF token.
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            public void onSuccess(XsrfToken xsrfToken) {
                ((HasRpcToken) AlertDestinationForm.this.alertService).setRpcToken(xsrfToken);
                AlertDestinationForm.this.alertService.getAlertDestination(id, new AbstractCallback<AlertDestination>(getErrorPanel()) {
                    public void onCallSuccess(AlertDestination result) {
                        // Selects the type in the combo, then enables and fills only the matching
                        // definition before the result goes to the caller.
                        AlertDestinationForm.this.setType(result.getType());

                        switch (result.getType()) {
                            case Email:
                                enable(emailAlertDestinationFormDefinition);
                                AlertDestinationForm.this.emailAlertDestinationFormDefinition.populateFields(result);
                                break;
                            case SNMP:
                                enable(snmpAlertDestinationFormDefinition);
                                AlertDestinationForm.this.snmpAlertDestinationFormDefinition.populateFields(result);
                                break;
                        }

                        callback.onSuccess(result);
                    }
                });
            }
        });
    }

    @Override
    protected void save(final AlertDestination alertDestination, final AsyncCallback<Void> callback) {
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            public void onSuccess(XsrfToken xsrfToken) {
                ((HasRpcToken) AlertDestinationForm.this.alertService).setRpcToken(xsrfToken);
                // The caller's callback goes straight to the service, so success and failure
                // handling are left to it.
                AlertDestinationForm.this.alertService.saveAlertDestination(alertDestination, callback);
            }
        });
    }

    @Override
    protected void onSaveFailure(Throwable caught) {
        // Shows the failure's message as is in the error panel.
        getErrorPanel().setMessage(caught.getMessage());
    }

    @Override
    protected void delete(final String id, final AsyncCallback<Void> callback) {
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            public void onSuccess(XsrfToken xsrfToken) {
                ((HasRpcToken) AlertDestinationForm.this.alertService).setRpcToken(xsrfToken);
                AlertDestinationForm.this.alertService.deleteAlertDestination(id, callback);
            }
        });
    }

    /**
     * Adds nothing to BeanFormDefinition but fixes its bean type to AlertDestination for the
     * per-type definitions returned by getFormDefinition.
     */
    public static interface ConcreteAlertDestinationFormDefinition extends BeanFormDefinition<AlertDestination> {

    }

}
