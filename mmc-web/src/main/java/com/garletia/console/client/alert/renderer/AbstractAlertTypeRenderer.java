/*
 * Builds the shared part of an alert-definition form: name, description, severity and an active
 * checkbox, with a hook where subclasses add their own widgets between severity and active. render
 * creates the widgets from the alert, and populateDTO and validate read them back, so both need
 * render to have run first. The fields list is shared with subclasses and drives the bulk enable,
 * disable, show and hide methods.
 */
package com.garletia.console.client.alert.renderer;

import com.extjs.gxt.ui.client.data.BaseModel;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertSeverity;
import com.garletia.console.client.AlertsConstants;
import com.garletia.console.client.alert.AlertMenuPanel;
import com.garletia.console.client.alert.AlertModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.web.client.ui.validator.FieldNotEmptyValidator;

public abstract class AbstractAlertTypeRenderer implements CannedAlert {
    protected AlertDefinition alert;
    protected List<Field> fields = new ArrayList<Field>();
    protected AlertModule alertModule;
    private TextField<String> nameTextField;
    private TextArea descriptionTA;
    private ComboBox<ModelData> severityCombo;
    private CheckBox alertEnabled;
    protected AlertMenuPanel menuPanel;
    private boolean newItem = true;

    public AbstractAlertTypeRenderer(AlertDefinition alert, AlertModule mulesoftModule, AlertMenuPanel menuPanel) {
	this.alert = alert;
	this.alertModule = mulesoftModule;
	this.menuPanel = menuPanel;
	// At this point render has not run, so the four widget fields are still null and the list gets
	// four null entries; the toggle methods skip nulls.
	registerFields();
    }

    /**
     * Add all type specific fields to the given panel
     */
    public void render(LayoutContainer panel) {
	// Drops the widgets from an earlier render, or the nulls added at construction, so repeated
	// renders don't pile up stale entries. Because removeAll matches by equality, every null entry
	// in the list is removed here, including any a subclass registered.
	fields.removeAll(Arrays.<Field> asList(nameTextField, descriptionTA, severityCombo, alertEnabled));
	nameTextField = new TextField<String>();
	nameTextField.setId("ALERT_DEFINITION_FORM_NAME_ID");
	nameTextField.setValidator(new FieldNotEmptyValidator());
	nameTextField.setFieldLabel(alertsConstants.name());
	nameTextField.setAllowBlank(false);
	nameTextField.setToolTip(alertsConstants.fieldName());
	nameTextField.setValue(alert.getName());
	// The name is editable only for new items, so setNewItem must be called before render to take
	// effect.
	nameTextField.setEnabled(newItem);
	panel.add(nameTextField);

	descriptionTA = new TextArea();
	descriptionTA.setId("ALERT_DEFINITION_FORM_DESCRIPTION_ID");
	descriptionTA.setFieldLabel(alertsConstants.description());
	descriptionTA.setToolTip(alertsConstants.descriptionField());
	descriptionTA.setHeight(50);
	// A null description is shown as an empty string rather than left unset.
	descriptionTA.setValue(alert.getDescription() == null ? "" : alert.getDescription());
	panel.add(descriptionTA);

	// Component Severity ComboBox
	ListStore<ModelData> severityStore = AbstractServerAlertTypeRenderer.getSeverityStore();
	severityCombo = new ComboBox<ModelData>() {
	    @Override
	    protected void onRender(Element target, int index) {
		super.onRender(target, index);
		// The list view id is set after super.onRender has run the combo's own render step.
		getListView().setId("ALERT_DEFINITION_FORM_COMBO_SEVERITY_LIST_ID");
	    }
	};
	// Without lazy rendering the list renders with the combo, so the id above is set during the
	// first render.
	severityCombo.setLazyRender(false);
	severityCombo.setId("ALERT_DEFINITION_FORM_COMBO_SEVERITY_ID");
	severityCombo.setStore(severityStore);
	severityCombo.setTriggerAction(ComboBox.TriggerAction.ALL);
	severityCombo.setForceSelection(true);
	severityCombo.setAllowBlank(false);
	severityCombo.setDisplayField("name");
	severityCombo.setFieldLabel(alertsConstants.severity());
	severityCombo.setEditable(false);

	// Existing alerts show their stored severity, matched by name; new ones default to the model
	// built for "CRITICAL".
	if (!newItem) {
	    severityCombo.setValue(AbstractServerAlertTypeRenderer.getSeverityDefinition(alert.getSeverity().getName()));
	} else {
	    severityCombo.setValue(AbstractServerAlertTypeRenderer
		    .getSeverityDefinition("CRITICAL"));
	}

	panel.add(severityCombo);

	// Subclass widgets are added here, so they appear between the severity combo and the active
	// checkbox.
	renderPostSeverity(panel);

	alertEnabled = new CheckBox();
	alertEnabled.setId("ALERT_DEFINITION_FORM_ACTIVE_ID");
	alertEnabled.setBoxLabel("");
	alertEnabled.setFieldLabel(alertsConstants.active());
	alertEnabled.setValue(alert.isActive());
	alertEnabled.setToolTip(alertsConstants.activeField());
	panel.add(alertEnabled);
	// Registers the freshly built widgets at the end of the list, after whatever subclasses
	// registered.
	fields.addAll(Arrays.<Field> asList(nameTextField, descriptionTA, severityCombo, alertEnabled));
    }

    protected void renderPostSeverity(LayoutContainer panel) {
    }

    // this should be extended if the help function is needed
    public String getHelpText() {
	// Null means this alert type has no help text.
	return null;
    }

    /**
     * Copies the values of the UI fields into the alert definition.
     */
    public void populateDTO() {
	alert.setName(nameTextField.getValue());
	alert.setDescription(descriptionTA.getValue());
	// The selected model is one built by getSeverityStore or getSeverityDefinition, so its "enum"
	// entry holds the AlertSeverity itself.
	alert.setSeverity(((AlertSeverity) severityCombo.getValue().get("enum")));
	alert.setActive(alertEnabled.getValue());
	// The type id comes from the subclass's CannedAlert definition.
	alert.setType(defineAlertType().getId());
    }

    public boolean validate() {
	boolean isOk = true;
	// The &= operator doesn't short-circuit, so both validators run and each field can show its
	// own error, even if the first one fails.
	isOk &= severityCombo.validate();
	isOk &= nameTextField.validate();
	return isOk;
    }

    /**
     * Registers the fields that are enabled/disabled and shown/hidden together.
     */
    protected void registerFields() {
	// Runs from the constructor, before any widget exists, so all four values added here are null.
	fields.addAll(Arrays.<Field> asList(nameTextField, descriptionTA, severityCombo, alertEnabled));
    }

    public void enableAll() {
	toggleFieldActivity(true);
    }

    public void disableAll() {
	toggleFieldActivity(false);
    }

    public void showAll() {
	toggleFieldVisibility(true);

    }

    public void hideAll() {
	toggleFieldVisibility(false);
    }

    /**
     * Builds a fresh store with one model per AlertSeverity, in enum order, with "name" for
     * display and "enum" for the value read by populateDTO.
     */
    public static ListStore<ModelData> getSeverityStore() {
	ListStore<ModelData> store = new ListStore<ModelData>();
	for (AlertSeverity type : AlertSeverity.values()) {
	    BaseModel model = new BaseModel();
	    model.set("name", type.getName());
	    model.set("enum", type);
	    store.add(model);
	}
	return store;
    }

    /**
     * Matches ignoring case; if no severity matches, the model comes back with no entries, and if
     * several match, the last one wins.
     */
    public static ModelData getSeverityDefinition(String theName) {
	BaseModel model = new BaseModel();
	for (AlertSeverity type : AlertSeverity.values()) {
	    if (type.getName().equalsIgnoreCase(theName)) {
		model.set("name", type.getName());
		model.set("enum", type);
	    }
	}
	return model;
    }

    private void toggleFieldVisibility(boolean value) {
	for (Field field : fields) {
	    if (field != null) {
		if (value)
		    field.show();
		else
		    field.hide();
	    }
	}
    }

    private void toggleFieldActivity(boolean value) {
	for (Field field : fields) {
	    if (field != null)
		field.setEnabled(value);
	}
    }

    /**
     * Static, so one message lookup is shared by every renderer.
     */
    private static final AlertsConstants alertsConstants = GWT.create(AlertsConstants.class);

    public List<Field> getFields() {
	return fields;
    }

    public void setFields(List<Field> fields) {
	// Replaces the whole list, so later renders and toggles act on the new one.
	this.fields = fields;
    }

    public AlertDefinition getAlert() {
	return alert;
    }

    public void setAlert(AlertDefinition alert) {
	this.alert = alert;
    }

    public boolean isNewItem() {
	return newItem;
    }

    public void setNewItem(boolean newItem) {
	this.newItem = newItem;
    }

    public TextField<String> getNameTextField() {
	return nameTextField;
    }

    public void setNameTextField(TextField<String> nameTextField) {
	this.nameTextField = nameTextField;
    }

    public TextArea getDescriptionTA() {
	return descriptionTA;
    }

    public void setDescriptionTA(TextArea descriptionTA) {
	this.descriptionTA = descriptionTA;
    }

    public ComboBox<ModelData> getSeverityCombo() {
	return severityCombo;
    }

    public void setSeverityCombo(ComboBox<ModelData> severityCombo) {
	this.severityCombo = severityCombo;
    }

    public CheckBox getAlertEnabled() {
	return alertEnabled;
    }

    public void setAlertEnabled(CheckBox alertEnabled) {
	this.alertEnabled = alertEnabled;
    }

    protected final Map<String, String> getAlertProperties() {
	// When the alert has no properties, a new empty map is returned that isn't stored on the
	// alert, so writes to it don't reach the alert.
	Map<String, String> properties = alert.getProperties();
	if (properties == null) {
	    return new HashMap<String, String>();
	}
	return properties;
    }

}
