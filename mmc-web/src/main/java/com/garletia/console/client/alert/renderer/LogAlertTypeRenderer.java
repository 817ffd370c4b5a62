/*
 * Adds two required inputs for an alert that watches log files: a file pattern and a regular
 * expression, stored under filesExpression and regex in the alert's property map. render prefills
 * them from existing properties, populateDTO writes them back, and validate combines the base
 * check with both field checks; render must run first because it creates the fields.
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

import java.util.HashMap;
import java.util.Map;

import org.mule.galaxy.web.client.ui.field.RequiredTextField;

public class LogAlertTypeRenderer extends AbstractServerAlertTypeRenderer {

    private TextField<String> logFilePattern;
    private TextField<String> logRegex;

    private static final AlertsConstants alertsMessages = GWT.create(AlertsConstants.class);

    public LogAlertTypeRenderer(AlertDefinition alert, AlertModule alertModule, AlertMenuPanel menuPanel) {
        super(alert, alertModule, menuPanel);
    }

    @Override
    public AlertDefinitionType defineAlertType() {
        return AlertDefinitionTypes.LOG;
    }

    @Override
    public String getHelpText() {
        return alertsMessages.logRegexTip();
    }

    @Override
    public boolean validate() {
        // Non-short-circuit &= validates both fields even when the base check fails, so every
        // error is marked at once.
        boolean ok = super.validate();
        ok &= logFilePattern.validate();
        ok &= logRegex.validate();
        return ok;
    }

    @Override
    public void render(LayoutContainer panel) {
        super.render(panel);
        // A missing property map is replaced by a local empty one only for reading, so both fields
        // start blank.
        Map<String,String> props = alert.getProperties();

        if (props == null) {
            props = new HashMap<String, String>();
        }

        logFilePattern = new RequiredTextField<String>();
        logFilePattern.setId("ALERT_DEFINITION_FORM_LOG_FILES_ID");
        logFilePattern.setFieldLabel("Log Files");
        logFilePattern.setToolTip(alertsMessages.logRegexLogsField());
        logFilePattern.setValue(props.get("filesExpression"));
        panel.add(logFilePattern);

        logRegex = new RequiredTextField<String>();
        logRegex.setId("ALERT_DEFINITION_FORM_REGULAR_EXPRESSION_ID");
        logRegex.setFieldLabel("Regular Expression");
        logRegex.setToolTip(alertsMessages.logRegexPatternField());
        logRegex.setValue(props.get("regex"));
        panel.add(logRegex);
    }

    @Override
    public void populateDTO() {
        super.populateDTO();

        // Attaching the new map to the alert is what makes the two puts below persist.
        Map<String, String> props = alert.getProperties();
        if (props == null) {
            props = new HashMap<String, String>();
            alert.setProperties(props);
        }

        props.put("filesExpression", logFilePattern.getValue());
        props.put("regex", logRegex.getValue());
    }
}
