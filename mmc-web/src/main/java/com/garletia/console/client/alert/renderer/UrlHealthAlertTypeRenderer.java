/*
 * Adds the form fields for URL health alerts: a URL, an expected status code, a check period and a
 * delay between notifications. Each field is prefilled from the alert's property map and written
 * back by populateDTO under the same key ("url", "expectedStatus", "period.ms",
 * "notificationDelay"). render must run before validate or populateDTO, because both use the
 * fields it creates.
 */
package com.garletia.console.client.alert.renderer;

import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.google.gwt.core.client.GWT;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDefinitionType;
import com.garletia.console.client.AlertsConstants;
import com.garletia.console.client.alert.AlertMenuPanel;
import com.garletia.console.client.alert.AlertModule;

import java.util.Map;

import org.mule.galaxy.web.client.ui.field.RequiredTextField;
import org.mule.galaxy.web.client.ui.validator.DigitsOnlyValidator;
import org.mule.galaxy.web.client.ui.validator.UrlValidator;

public class UrlHealthAlertTypeRenderer extends AbstractAlertTypeRenderer
{

    private TextField<String> url;
    private TextField<String> expectedStatus;
    private TextField<String> period;
    private TextField<String> notificationDelay;
    private static final AlertsConstants alertsMessages = GWT.create(AlertsConstants.class);

    public UrlHealthAlertTypeRenderer(AlertDefinition alert, AlertModule alertModule, AlertMenuPanel menuPanel)
    {
        super(alert, alertModule, menuPanel);
    }

    @Override
    public AlertDefinitionType defineAlertType()
    {
        return AlertDefinitionTypes.URL_HEALTH;

    }

    @Override
    public String getHelpText()
    {
        return alertsMessages.URLHealthTip();
    }

    @Override
    public boolean validate()
    {
        // Uses &= rather than && so all four fields run their validation and show their errors
        // together.
        boolean ok = super.validate();
        ok &= url.validate();
        ok &= expectedStatus.validate();
        ok &= period.validate();
        ok &= notificationDelay.validate();
        return ok;
    }

    @Override
    public void render(LayoutContainer panel)
    {
        super.render(panel);
        Map<String, String> props = alert.getProperties();

        url = new TextField<String>();
        url.setId("ALERT_DEFINITION_FORM_URL_ID");
        url.setToolTip(alertsMessages.URLField());
        // A blank URL is rejected by setAllowBlank(false); anything entered must also pass the URL
        // validator.
        url.setValidator(new UrlValidator());
        url.setFieldLabel("URL");
        url.setAllowBlank(false);
        url.setValue(props.get("url"));
        panel.add(url);

        expectedStatus = new RequiredTextField<String>();
        expectedStatus.setId("ALERT_DEFINITION_FORM_CODE_STATUS_ID");
        expectedStatus.setToolTip(alertsMessages.statusCodeField());
        // The digits-only validator accepts only numeric text, such as "200".
        expectedStatus.setValidator(new DigitsOnlyValidator());
        expectedStatus.setFieldLabel("Expected Status Code");
        expectedStatus.setValue(props.get("expectedStatus"));
        panel.add(expectedStatus);

        period = new RequiredTextField<String>();
        period.setId("ALERT_DEFINITION_FORM_MS_PERIOD_ID");
        period.setToolTip(alertsMessages.periodField());
        period.setValidator(new DigitsOnlyValidator());
        period.setFieldLabel("Period (seconds)");
        period.setWidth("50px");
        period.setValue(props.get("period.ms"));
        panel.add(period);

        notificationDelay = new RequiredTextField<String>();
        notificationDelay.setId("ALERT_DEFINITION_FORM_NOTIFICATION_DELAY_ID");
        notificationDelay.setToolTip(alertsMessages.notificationDelayField());
        notificationDelay.setValidator(new DigitsOnlyValidator());
        notificationDelay.setFieldLabel("Delay Between Notifications (minutes)");
        notificationDelay.setWidth("50px");
        // A missing key gets the default "60" minutes, written into the alert's own map, so the
        // default is already in the DTO before populateDTO runs. containsKey means a key that is
        // present, even with a null or empty value, is kept as it is.
        if (!props.containsKey("notificationDelay"))
        {
            props.put("notificationDelay", "60");
        }
        notificationDelay.setValue(props.get("notificationDelay"));
        panel.add(notificationDelay);
    }

    @Override
    public void populateDTO()
    {
        super.populateDTO();
        // This is the same map that render read from and possibly added the default delay to.
        Map<String, String> props = alert.getProperties();
        props.put("url", url.getValue());
        props.put("expectedStatus", expectedStatus.getValue());
        props.put("notificationDelay", notificationDelay.getValue());
        props.put("period.ms", period.getValue());

    }
}
