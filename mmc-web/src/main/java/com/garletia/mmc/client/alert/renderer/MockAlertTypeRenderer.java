/*
 * Server alert form that renders the standard fields but disables them, reports no alert type and
 * never passes validation.
 */
package com.garletia.mmc.client.alert.renderer;

import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDefinitionType;
import com.garletia.console.client.alert.AlertMenuPanel;
import com.garletia.console.client.alert.AlertModule;
import com.garletia.console.client.alert.renderer.AbstractServerAlertTypeRenderer;

public class MockAlertTypeRenderer extends AbstractServerAlertTypeRenderer
{


    public MockAlertTypeRenderer(AlertDefinition alert,
                                 AlertModule alertModule,
                                 AlertMenuPanel menuPanel)
    {
        super(alert, alertModule, menuPanel);
    }

    @Override
    public AlertDefinitionType defineAlertType()
    {
        // No alert type is defined, so callers receive null.
        return null;
    }

    @Override
    public void render(LayoutContainer panel)
    {
        super.render(panel);
        // Disabling happens after super.render and covers the name, description, severity, server
        // and enabled controls.
        this.getNameTextField().disable();
        this.getDescriptionTA().disable();
        this.getSeverityCombo().disable();
        this.getServerCombo().disable();
        this.getAlertEnabled().disable();
    }

    @Override
    public boolean validate()
    {
        // Returns false on every call, whatever the fields contain.
        return false;
    }
}
