/*
 * Supplies the fields of the email destination form and converts between those fields and an
 * AlertDestination that holds its settings as string properties. A Secured checkbox controls the
 * username and password fields: checking it enables and shows them, and clearing it disables,
 * hides and resets them. The checkbox starts checked. createBean writes each field under a
 * property key and populateFields reads the same keys back, so the keys in the two methods must
 * stay in step.
 */
package com.garletia.console.client.alert;

import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.garletia.console.alert.AlertDestination;
import com.garletia.console.alert.AlertDestinationType;

import org.mule.galaxy.ee.common.panel.AbstractForm;
import org.mule.galaxy.ee.common.ui.Forms;

/**
 * Form for the Email alert destination.
 */
public class EmailAlertDestinationFormDefinition implements AlertDestinationForm.ConcreteAlertDestinationFormDefinition,
                                                           EmailAlertDestinationFormDefinitionConstants
{
    private static final String SMTP_SERVER_LABEL = "SMTP Server";
    private static final String SMTP_PORT_LABEL = "SMTP Port";
    private static final String SECURED_LABEL = "Secured";
    private static final String USERNAME_LABEL = "Username";
    private static final String PASSWORD_LABEL = "Password";
    private static final String SMTPS_LABEL = "Use SMTPS (Legacy)";
    private static final String STARTTLS_LABEL = "Use STARTTLS";

    private final AbstractForm.FieldDefinition<String> smtpServer = Forms.createStringWidget(SMTP_SERVER_LABEL,
            "ALERT_DESTINATION_EMAIL_SMTP_SERVER_ID");
    private final AbstractForm.FieldDefinition<Number> smtpPort = Forms.createNumberWidget(SMTP_PORT_LABEL,
            "ALERT_DESTINATION_EMAIL_SMTP_PORT_ID");
    private final AbstractForm.FieldDefinition<String> username = Forms.createStringWidget(USERNAME_LABEL,
            "ALERT_DESTINATION_EMAIL_USERNAME_ID");
    private final AbstractForm.FieldDefinition<String> password = Forms.createStringPasswordWidget(PASSWORD_LABEL,
            "ALERT_DESTINATION_EMAIL_PASSWORD_ID");
    /**
     * Field initializers run in declaration order, so username and password already exist when
     * createSecuredCheckBox attaches the listener that refers to them.
     */
    private final AbstractForm.FieldDefinition<Boolean> secured = createSecuredCheckBox("ALERT_DESTINATION_EMAIL_CHECKBOX_SECURED_ID");

    private final AbstractForm.FieldDefinition<Boolean> smtps = Forms.createBooleanWidget(SMTPS_LABEL,
            "ALERT_DESTINATION_EMAIL_SMTPS_ID");
    private final AbstractForm.FieldDefinition<Boolean> starttls = Forms.createBooleanWidget(STARTTLS_LABEL,
            "ALERT_DESTINATION_EMAIL_STARTTLS_ID");

    /**
     * Ctor. Creates the form definition for the Email alert destination.
     */
    public EmailAlertDestinationFormDefinition()
    {
        // Matches the checkbox's initial checked state, so both credential fields start out
        // usable.
        this.enableField(this.username.getField());
        this.enableField(this.password.getField());
    }

    /**
     * Builds the Secured checkbox, attaches the listener that ties the credential fields to its
     * value, and then checks it.
     */
    protected final AbstractForm.FieldDefinition<Boolean> createSecuredCheckBox(String id)
    {
        AbstractForm.FieldDefinition<Boolean> secured = Forms.createBooleanWidget("Secured", id);

        ((CheckBox) secured.getField()).addListener(Events.Change, new Listener<FieldEvent>()
        {
            @Override
            public void handleEvent(FieldEvent event)
            {
                // Checking the box enables and shows the credential fields; unchecking it hides
                // them and resets them, which clears any typed value.
                boolean selected = (Boolean) event.getValue();
                if (selected)
                {
                    enableField(username.getField());
                    enableField(password.getField());
                }
                else
                {
                    disableField(username.getField());
                    disableField(password.getField());
                }
            }
        });
        // Starts checked, so the credential fields begin enabled and visible.
        secured.getField().setValue(true);
        return secured;
    }

    protected void enableField(Field<?> field)
    {
        field.enable();
        field.show();
    }

    protected void disableField(Field<?> field)
    {
        field.disable();
        field.hide();
        // Reset clears the value, so unchecking Secured discards a username or password that was
        // already entered.
        field.reset();
    }

    /**
     * {@inheritDoc}
     *
     * @see AlertDestinationForm.ConcreteAlertDestinationFormDefinition#createBean()
     */
    public AlertDestination createBean()
    {
        AlertDestination alertDestination = new AlertDestination();

        alertDestination.setType(AlertDestinationType.Email);
        alertDestination.addProperty("server", this.smtpServer.getField().getValue());
        // The number field's value is cut to its int part and stored as text, e.g. 587 becomes
        // "587".
        alertDestination.addProperty("port", String.valueOf(this.smtpPort.getField().getValue().intValue()));
        alertDestination.addProperty("secured", this.secured.getField().getValue().toString());
        alertDestination.addProperty("username", this.username.getField().getValue());
        alertDestination.addProperty("password", this.password.getField().getValue());
        // The checkbox states are stored as the text "true" or "false", which populateFields turns
        // back into booleans.
        alertDestination.addProperty("useSMTPS", String.valueOf(this.smtps.getField().getValue()));
        alertDestination.addProperty("useStartTLS", String.valueOf(this.starttls.getField().getValue()));

        return alertDestination;
    }

    /**
     * {@inheritDoc}
     *
     * @see AlertDestinationForm.ConcreteAlertDestinationFormDefinition#populateFields(AlertDestination)
     */
    public void populateFields(AlertDestination alertDestination)
    {
        this.smtpServer.getField().setValue(alertDestination.getProperty("server"));
        // Each stored string is parsed back into its field's type; Boolean.parseBoolean yields
        // true only for "true" in any letter case, so any other stored value leaves the box
        // unchecked.
        this.smtpPort.getField().setValue(Integer.parseInt(alertDestination.getProperty("port")));
        // Secured is set before the credentials, so any reset its change listener performs happens
        // before their stored values are written in.
        this.secured.getField().setValue(Boolean.parseBoolean(alertDestination.getProperty("secured")));
        this.username.getField().setValue(alertDestination.getProperty("username"));
        this.password.getField().setValue(alertDestination.getProperty("password"));
        this.smtps.getField().setValue(Boolean.parseBoolean(alertDestination.getProperty("useSMTPS")));
        this.starttls.getField().setValue(Boolean.parseBoolean(alertDestination.getProperty("useStartTLS")));
    }

    /**
     * {@inheritDoc}
     *
     * @see AlertDestinationForm.ConcreteAlertDestinationFormDefinition#getFormFields()
     */
    public AbstractForm.FieldDefinition<?>[] getFormFields()
    {
        // Seven definitions in a fixed order; createBean and populateFields use the fields
        // directly, so this order matters only to the caller.
        return new AbstractForm.FieldDefinition<?>[] {this.smtpServer,
                                                      this.smtpPort,
                                                      this.secured,
                                                      this.username,
                                                      this.password,
                                                      this.smtps,
                                                      this.starttls};
    }

}
