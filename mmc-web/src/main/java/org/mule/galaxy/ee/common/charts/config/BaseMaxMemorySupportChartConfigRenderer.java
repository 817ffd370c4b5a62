/*
 * Extends the base chart form with a required "Max Memory" field that accepts only positive whole
 * numbers and saves its text into the chart definition's configuration map under "max.memory".
 * Rendering, saving and validating each run the base behaviour first and then handle this field.
 */
package org.mule.galaxy.ee.common.charts.config;

import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;

import java.util.Map;

import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.web.client.ui.field.RequiredTextField;

public class BaseMaxMemorySupportChartConfigRenderer
    extends BaseChartTypeConfigRenderer
{
    private TextField<String> maxMemory;
    
    public BaseMaxMemorySupportChartConfigRenderer(RemoteMmcServiceAsync serverService,
        ChartDefinition chartDefinition)
    {
        super(serverService, chartDefinition);
    }
    
    public BaseMaxMemorySupportChartConfigRenderer(RemoteMmcServiceAsync serverService,
        ChartDefinition chartDefinition,
        boolean enableAggregateSupport)
    {
        super(serverService, chartDefinition, enableAggregateSupport);
    }
    
    @Override
    public void renderConfigurationPanel(LayoutContainer panel)
    {
        super.renderConfigurationPanel(panel);
        
        maxMemory = new RequiredTextField<String>();
        maxMemory.setFieldLabel("Max Memory");
        maxMemory.setName("maxMemory");
        // The pattern accepts "512" but rejects "0", "0512" and "-5", because the first digit must
        // be 1 to 9.
        maxMemory.setRegex("[1-9][0-9]*");
        maxMemory.getMessages().setRegexText("Please enter a number greater than zero.");
        panel.add(maxMemory);
        
    }
    
    @Override
    public void saveConfiguration()
    {
        super.saveConfiguration();
        Map<String, String> config = getChartDefinition().getConfiguration();
        
        // The text is stored as entered, after the base save has set the name, metric and unit.
        config.put("max.memory", maxMemory.getValue());
        
    }
    
    public TextField<String> getMaxMemory()
    {
        return maxMemory;
    }
    
    public void setMaxMemory(TextField<String> maxMemory)
    {
        this.maxMemory = maxMemory;
    }
    
    @Override
    public boolean validate()
    {
        boolean ok = super.validate();
        // The memory field is validated even when the base fields fail, since &= does not
        // short-circuit.
        ok &= maxMemory.validate();
        return ok;
    }
}
