/*
 * Contract for a chart type's configuration UI: draw fields into a panel, validate them, save
 * them, flag the name as invalid, supply help text and accept the chart type.
 */
package org.mule.galaxy.ee.common.charts.config;

import com.extjs.gxt.ui.client.widget.LayoutContainer;

import org.mule.galaxy.ee.common.charts.ChartDefinitionTypes;

public interface ConfigurableChartRenderer
{
    public void renderConfigurationPanel(final LayoutContainer configurationPanel);

    public void saveConfiguration();

    public boolean validate();

    public void invalidateName(String message);

    public String getHelpText();

    public void setChartDefinitionTypes(ChartDefinitionTypes type);
}
