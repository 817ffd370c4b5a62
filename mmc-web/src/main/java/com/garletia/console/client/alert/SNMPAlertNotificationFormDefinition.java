/*
 * Builds the SNMP alert-notification form, which has a single text field that createBean stores
 * under the "value" property and populateFields reads back from it.
 */
package com.garletia.console.client.alert;

import com.garletia.console.alert.AlertNotification;

import org.mule.galaxy.ee.common.panel.AbstractForm;
import org.mule.galaxy.ee.common.ui.Forms;

public class SNMPAlertNotificationFormDefinition implements
		AlertNotificationForm.ConcreteAlertNotificationFormDefinition,
		SNMPAlertNotificationFormDefinitionConstants {

	private static final String VALUE_LABEL = "Value";
	private final AbstractForm.FieldDefinition<String> value = Forms.createStringWidget(
			VALUE_LABEL, "ALERT_DESTINATION_SNMP_FORM_VALUE_ID");

	@Override
	public AlertNotification createBean() {
		AlertNotification alertNotification = new AlertNotification();
		alertNotification.addProperty("value", value.getField().getValue());
		return alertNotification;
	}

	@Override
	public void populateFields(AlertNotification alertNotification) {
		value.getField().setValue(alertNotification.getProperty("value"));
	}

	@Override
	public AbstractForm.FieldDefinition<?>[] getFormFields() {
		return new AbstractForm.FieldDefinition<?>[] { value };
	}
}
