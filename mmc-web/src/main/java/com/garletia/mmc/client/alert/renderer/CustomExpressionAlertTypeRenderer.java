/*
 * Alert form for custom expression alerts. On top of the inherited server and application fields,
 * it edits target object, target value and threshold expressions, a batch size, a period in
 * milliseconds and a fire-once flag. render fills each field from the alert's properties,
 * populateDTO copies the values back under the same keys, and validate checks them all after the
 * inherited checks.
 */
package com.garletia.mmc.client.alert.renderer;

import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDefinitionType;
import com.garletia.console.client.alert.AlertMenuPanel;
import com.garletia.console.client.alert.AlertModule;
import com.garletia.mmc.AlertDefinitionTypes;
import com.garletia.mmc.client.rpc.RemoteApplicationServiceAsync;

import java.util.HashMap;
import java.util.Map;

import org.mule.galaxy.web.client.ui.validator.DigitsOnlyValidator;
import org.mule.galaxy.web.client.ui.validator.FieldNotEmptyValidator;

public class CustomExpressionAlertTypeRenderer extends AbstractApplicationAlertTypeRenderer
{

    /**
     * These fields exist only after render, so populateDTO and validate must not run before it.
     */
    private TextField<String> objExpression, objValueExpression, period, objThreshold, batch;
    private CheckBox fireOnce;

    public CustomExpressionAlertTypeRenderer(RemoteApplicationServiceAsync applicationService,
                                             AlertDefinition alert,
                                             AlertModule alertModule,
                                             AlertMenuPanel menuPanel)
    {
        super(applicationService, alert, alertModule, menuPanel);
    }

    @Override
    public AlertDefinitionType defineAlertType()
    {
        return AlertDefinitionTypes.CUSTOM_EXPRESSION;
    }

    @Override
    public void render(LayoutContainer panel)
    {
        super.render(panel);

        Map<String, String> props = alert.getProperties();
        // A missing map is replaced by an empty local one used only for reading, so every field
        // starts blank; the map is not attached to the alert here.
        if (props == null)
        {
            props = new HashMap<String, String>();
        }

        objExpression = new TextField<String>();
        objExpression.setValidator(new FieldNotEmptyValidator());
        objExpression.setFieldLabel("Target Object Expression");
        objExpression.setAllowBlank(false);
        objExpression.setValue(props.get("expression.target-object"));
        panel.add(objExpression);

        objValueExpression = new TextField<String>();
        objValueExpression.setValidator(new FieldNotEmptyValidator());
        objValueExpression.setFieldLabel("Target Value Expression");
        objValueExpression.setAllowBlank(false);
        objValueExpression.setValue(props.get("expression.target.value-expression"));
        panel.add(objValueExpression);

        objThreshold = new TextField<String>();
        objThreshold.setValidator(new FieldNotEmptyValidator());
        objThreshold.setFieldLabel("Threshold Expression");
        objThreshold.setAllowBlank(false);
        objThreshold.setValue(props.get("expression.threshold-expression"));
        panel.add(objThreshold);

        batch = new TextField<String>();
        batch.setValidator(new FieldNotEmptyValidator());
        batch.setFieldLabel("Batch Size");
        batch.setWidth("50px");
        batch.setAllowBlank(false);
        String batchSize = props.get("batch.size");
        // A stored batch size is shown as is; with none stored, as for a new alert, the field
        // shows 1.
        batch.setValue(batchSize == null ? "1" : batchSize);
        panel.add(batch);

        period = new TextField<String>();
        // Only the period uses the digits-only validator; the other text fields just reject empty
        // input.
        period.setValidator(new DigitsOnlyValidator());
        period.setFieldLabel("Period (ms)");
        period.setWidth("50px");
        period.setAllowBlank(false);
        period.setValue(props.get("period.ms"));
        panel.add(period);

        fireOnce = new CheckBox();
        fireOnce.setBoxLabel("");
        fireOnce.setFieldLabel("Fire Once");
        fireOnce.setValue(alert.isFireOnce());
        panel.add(fireOnce);
    }

    @Override
    public void populateDTO()
    {
        super.populateDTO();

        Map<String, String> props = alert.getProperties();
        if (props == null)
        {
            props = new HashMap<String, String>();
            alert.setProperties(props);
        }

        props.put("period.ms", period.getValue());
        props.put("expression.target-object", objExpression.getValue());
        props.put("expression.target.value-expression", objValueExpression.getValue());
        props.put("expression.threshold-expression", objThreshold.getValue());
        props.put("batch.size", batch.getValue());
        // The checkbox value goes through its string form, so "true" gives true and any other text
        // gives false.
        alert.setFireOnce(Boolean.valueOf(fireOnce.getValue().toString()));
    }

    @Override
    public boolean validate()
    {
        boolean isOk = super.validate();
        // Because &= evaluates its right side every time, each field is still validated after an
        // earlier failure, so every invalid field shows its own error in one pass.
        isOk &= period.validate();
        isOk &= batch.validate();
        isOk &= objThreshold.validate();
        isOk &= objValueExpression.validate();
        isOk &= objExpression.validate();

        return isOk;
    }

}
