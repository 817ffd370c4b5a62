/*
 * Supplies the four fields of an email notification form (recipient, sender, subject and body) and
 * maps them to and from an AlertNotification's string properties. createBean copies each field
 * value under the keys to, from, subject and body, and populateFields reads the same keys back, so
 * the key strings in the two methods must match.
 */
package com.garletia.console.client.alert;

import com.garletia.console.alert.AlertNotification;

import org.mule.galaxy.ee.common.panel.AbstractForm;
import org.mule.galaxy.ee.common.ui.Forms;

/**
 * Form for creating/editing an alert email notification.
 */
public class EmailAlertNotificationFormDefinition implements AlertNotificationForm.ConcreteAlertNotificationFormDefinition,
                                                             EmailAlertNotificationFormDefinitionConstants
{
    private static final String TO_LABEL = "To";
    private static final String FROM_LABEL = "From";
    private static final String SUBJECT_LABEL = "Subject";
    private static final String BODY_LABEL = "Body";

    /**
     * Both address fields use the email address widget; subject and body use a long string widget
     * and a text widget.
     */
    private final AbstractForm.FieldDefinition<String> to = Forms.createEmailAddressWidget(TO_LABEL,
            "ALERT_DESTINATION_EMAIL_FORM_TO_ID");
    private final AbstractForm.FieldDefinition<String> from = Forms.createEmailAddressWidget(FROM_LABEL,
            "ALERT_DESTINATION_EMAIL_FORM_FROM_ID");
    private final AbstractForm.FieldDefinition<String> subject = Forms.createLongStringWidget(SUBJECT_LABEL,
            "ALERT_DESTINATION_EMAIL_FORM_SUBJECT_ID");
    private final AbstractForm.FieldDefinition<String> body = Forms.createTextWidget(BODY_LABEL,
            "ALERT_DESTINATION_EMAIL_FORM_BODY_ID");

    /**
     * Ctor.
     */
    public EmailAlertNotificationFormDefinition()
    {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     *
     * @see AlertNotificationForm.ConcreteAlertNotificationFormDefinition#createBean()
     */
    public AlertNotification createBean()
    {
        // A new bean on every call, with only these four properties set from the current field
        // values.
        AlertNotification alertNotification = new AlertNotification();

        alertNotification.addProperty("to", this.to.getField().getValue());
        alertNotification.addProperty("from", this.from.getField().getValue());
        alertNotification.addProperty("subject", this.subject.getField().getValue());
        alertNotification.addProperty("body", this.body.getField().getValue());

        return alertNotification;
    }

    /**
     * {@inheritDoc}
     *
     * @see AlertNotificationForm.ConcreteAlertNotificationFormDefinition#populateFields(AlertNotification)
     */
    public void populateFields(AlertNotification alertNotification)
    {
        // Each field gets the property stored under the key that createBean uses for it.
        this.to.getField().setValue(alertNotification.getProperty("to"));
        this.from.getField().setValue(alertNotification.getProperty("from"));
        this.subject.getField().setValue(alertNotification.getProperty("subject"));
        this.body.getField().setValue(alertNotification.getProperty("body"));
    }

    /**
     * {@inheritDoc}
     *
     * @see AlertNotificationForm.ConcreteAlertNotificationFormDefinition#getFormFields()
     */
    public AbstractForm.FieldDefinition<?>[] getFormFields()
    {
        // The four definitions, in the order they are handed to the form.
        return new AbstractForm.FieldDefinition<?>[] {this.to, this.from, this.subject, this.body};
    }

}
