/*
 * Alert form for exception alerts that adds one required text field for the exception type to the
 * inherited server and application fields; render loads it from the exception.type property and
 * populateDTO writes it back.
 */
package com.garletia.mmc.client.alert.renderer;

import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDefinitionType;
import com.garletia.console.client.alert.AlertMenuPanel;
import com.garletia.console.client.alert.AlertModule;
import com.garletia.mmc.AlertDefinitionTypes;
import com.garletia.mmc.client.rpc.RemoteApplicationServiceAsync;

import java.util.HashMap;
import java.util.Map;

public class ExceptionAlertTypeRenderer extends AbstractApplicationAlertTypeRenderer
{
    private TextField<String> exceptionType;

    public ExceptionAlertTypeRenderer(RemoteApplicationServiceAsync applicationService,
                                      AlertDefinition alert,
                                      AlertModule alertModule,
                                      AlertMenuPanel menuPanel)
    {
        super(applicationService, alert, alertModule, menuPanel);
    }

    @Override
    public AlertDefinitionType defineAlertType()
    {
        return AlertDefinitionTypes.EXCEPTION;
    }

    @Override
    public void render(LayoutContainer panel)
    {
        super.render(panel);
        Map<String, String> props = alert.getProperties();
        // With no stored properties, an empty local map makes the field start blank; that map is
        // not attached to the alert.
        if (props == null)
        {
            props = new HashMap<String, String>();
        }

        exceptionType = new TextField<String>();
        exceptionType.setValue(props.get("exception.type"));
        exceptionType.setFieldLabel("Exception type");
        exceptionType.setAllowBlank(false);
        panel.add(exceptionType);
    }

    @Override
    public boolean validate()
    {
        boolean ok = super.validate();
        // The field is validated even when the inherited checks have already failed, so its error
        // shows alongside theirs.
        ok &= exceptionType.validate();
        return ok;
    }

    @Override
    public void populateDTO()
    {
        super.populateDTO();

        Map<String, String> props = alert.getProperties();
        // Same create-and-attach guard as in the parent, so the put below always has a map to
        // write into.
        if (props == null)
        {
            props = new HashMap<String, String>();
            alert.setProperties(props);
        }

        props.put("exception.type", exceptionType.getValue());
    }
}
