/*
 * Builds the SNMP alert-destination form and converts between its fields and an AlertDestination's
 * string properties. Seven field definitions hold the widgets, and getFormFields returns them to
 * the surrounding form in display order. The version combo's selection listener shows the
 * username, password and passphrase fields only for version 3, and hides and resets them
 * otherwise. createBean copies every field into a new SNMP-typed AlertDestination under fixed
 * property keys, and populateFields reads the same keys back.
 */
package com.garletia.console.client.alert;

import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.SimpleComboBox;
import com.extjs.gxt.ui.client.widget.form.SimpleComboValue;
import com.google.gwt.user.client.Element;
import com.garletia.console.alert.AlertDestination;
import com.garletia.console.alert.AlertDestinationType;

import java.util.Collections;

import org.mule.galaxy.ee.common.panel.AbstractForm;
import org.mule.galaxy.ee.common.ui.Forms;

public class SNMPAlertDestinationFormDefinition implements
		AlertDestinationForm.ConcreteAlertDestinationFormDefinition,
		SNMPAlertDestinationFormDefinitionConstants {

	/**
	 * The label constants are visible captions, while the string literals passed beside them are
	 * element ids given to the widgets.
	 */
	private static final String OID_LABEL = "OID";
	private static final String LOCAL_ADDRESS_LABEL = "Local Address";
	private static final String TARGET_ADDRESS_LABEL = "Target Address";
	private static final String VERSION_LABEL = "Version";
	private static final String USERNAME_LABEL = "Username";
	private static final String AUTHENTICATION_PASSWORD_LABEL = "Password";
	private static final String PRIVACY_PASSPHRASE_LABEL = "Passphrase";
	private final AbstractForm.FieldDefinition<String> oid = Forms.createStringWidget(
			OID_LABEL, "ALERT_DESTINATION_SNMP_FORM_OID_ID");
	private final AbstractForm.FieldDefinition<String> localAdress = Forms
			.createStringWidget(LOCAL_ADDRESS_LABEL,
					"ALERT_DESTINATION_SNMP_FORM_ADDRESS_LOCAL_ID");
	private final AbstractForm.FieldDefinition<String> targetAdress = Forms
			.createStringWidget(TARGET_ADDRESS_LABEL,
					"ALERT_DESTINATION_SNMP_FORM_ADDRESS_TARGET_ID");
	private final AbstractForm.FieldDefinition<String> userName = Forms.createStringWidget(
			USERNAME_LABEL, "ALERT_DESTINATION_SNMP_FORM_USERNAME_ID");
	private final AbstractForm.FieldDefinition<String> authenticationPassword = Forms.createStringPasswordWidget(
			AUTHENTICATION_PASSWORD_LABEL, "ALERT_DESTINATION_SNMP_FORM_AUTHENTICATION_PASSWORD_ID");
	private final AbstractForm.FieldDefinition<String> privacyPassphrase = Forms.createStringPasswordWidget(
			PRIVACY_PASSPHRASE_LABEL, "ALERT_DESTINATION_SNMP_FORM_LABEL_PRIVACY_PASSPHRASE_ID");
	/**
	 * This must stay below userName, authenticationPassword and privacyPassphrase. Java runs field
	 * initializers in textual order, and the selection listener built here reads those fields, so
	 * declaring it earlier would leave them null when the listener runs.
	 */
	private final AbstractForm.FieldDefinition<SimpleComboValue<String>> version = new AbstractForm.FieldDefinition<SimpleComboValue<String>>(
			createVersionComboBox("ALERT_DESTINATION_SNMP_FORM_COMBO_VERSION_ID",
					"ALERT_DESTINATION_SNMP_FORM_COMBO_VERSION_LIST_ID"));

	/**
	 * The form starts on version 2c, so the v3 credential fields begin hidden and disabled whether
	 * or not the initial selection fired the listener.
	 */
	public SNMPAlertDestinationFormDefinition() {
		disableField(userName.getField());
		disableField(authenticationPassword.getField());
		disableField(privacyPassphrase.getField());
	}

	protected void enableField(Field<?> field) {
		field.enable();
		field.show();
	}

	/**
	 * reset returns the field to its original value, so switching from 3 back to 2c discards any
	 * credentials typed while they were visible.
	 */
	protected void disableField(Field<?> field) {
		field.disable();
		field.hide();
		field.reset();
	}

	/**
	 * The anonymous subclass only provides a concrete instance. Storing the string under the
	 * "value" key is what getValue reads back, for example in the selection listener.
	 */
	private SimpleComboValue<String> createValue(String value) {
		SimpleComboValue<String> data = new SimpleComboValue<String>() {
		};
		data.set("value", value);
		return data;
	}

	/**
	 * version2c and version3 are final locals so the anonymous listener can capture them.
	 */
	private ComboBox<SimpleComboValue<String>> createVersionComboBox(
			final String comboId, final String comboListId) {
		final String version2c = "2c";
		final String version3 = "3";
		SimpleComboBox<String> comboBox = new SimpleComboBox<String>() {

			// The list view only exists once the combo has rendered, so its id can only be
			// assigned after super.onRender.
			protected void onRender(Element parent, int index) {
				super.onRender(parent, index);
				getListView().setId(comboListId);
			}
		};
		comboBox.setId(comboId);
		comboBox.setFieldLabel(VERSION_LABEL);
		// TriggerAction.ALL lists both versions when the trigger is clicked, instead of filtering
		// by the text already typed.
		comboBox.setTriggerAction(ComboBox.TriggerAction.ALL);
		comboBox.setAllowBlank(false);
		comboBox.setAutoValidate(true);
		comboBox.add(version2c);
		comboBox.add(version3);
		comboBox.setForceSelection(true);

		// SNMP v3 credentials are only shown when version 3 is selected
		comboBox.addSelectionChangedListener(new SelectionChangedListener<SimpleComboValue<String>>() {

			public void selectionChanged(
					SelectionChangedEvent<SimpleComboValue<String>> event) {
				// A cleared selection changes nothing, so the credential fields keep their current
				// visibility.
				if (event.getSelectedItem() == null) {
					return;
				}
				String version = ((SimpleComboValue<String>) event
						.getSelectedItem()).getValue();
				// Selecting "3" enables and shows all three credential fields, while "2c" or any
				// other value disables, hides and resets them.
				if (version3.equals(version)) {
					enableField(userName.getField());
					enableField(authenticationPassword.getField());
					enableField(privacyPassphrase.getField());
				} else {
					disableField(userName.getField());
					disableField(authenticationPassword.getField());
					disableField(privacyPassphrase.getField());
				}
			}
		});
		// Selects 2c as the default, matching the hidden credential fields set up in the
		// constructor.
		comboBox.setSelection(Collections
				.singletonList(createValue(version2c)));
		return comboBox;
	}

	@Override
	public AlertDestination createBean() {
		AlertDestination alertDestination = new AlertDestination();
		alertDestination.setType(AlertDestinationType.SNMP);
		alertDestination.addProperty("oid", oid.getField().getValue());
		alertDestination.addProperty("localAddress", localAdress.getField()
				.getValue());
		alertDestination.addProperty("targetAddress", targetAdress.getField()
				.getValue());
		alertDestination.addProperty("version", version.getField().getValue()
				.getValue());
		alertDestination
				.addProperty("userName", userName.getField().getValue());
		alertDestination.addProperty("authenticationPassword",
				authenticationPassword.getField().getValue());
		alertDestination.addProperty("privacyPassphrase",
				privacyPassphrase.getField().getValue());
		return alertDestination;
	}

	@Override
	public void populateFields(AlertDestination alertDestination) {
		oid.getField().setValue(alertDestination.getProperty("oid"));
		localAdress.getField().setValue(
				alertDestination.getProperty("localAddress"));
		targetAdress.getField().setValue(
				alertDestination.getProperty("targetAddress"));
		version.getField().setValue(
				createValue(alertDestination.getProperty("version")));
		userName.getField().setValue(alertDestination.getProperty("userName"));
		authenticationPassword.getField().setValue(
				alertDestination.getProperty("authenticationPassword"));
		privacyPassphrase.getField().setValue(
				alertDestination.getProperty("privacyPassphrase"));
	}

	@Override
	public AbstractForm.FieldDefinition<?>[] getFormFields() {
		return new AbstractForm.FieldDefinition<?>[] { oid, localAdress, targetAdress,
				version, userName, authenticationPassword, privacyPassphrase };
	}
}
