/*
 * Adds an optional server-group selector to the base portlet's configuration form and reads the
 * chosen groups back from the definition's configuration map. When enabled, getConfigurationPanel
 * appends a selector built from the console's server service. saveConfiguration, which the base
 * save runs before its RPC, then asks that selector to store the choice. The static helpers read
 * the comma-separated "server.group.ids" entry, either as a list or as the raw string.
 */
package com.garletia.console.client.dashboard.portlet;

import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.console.client.AbstractConsoleModule;
import com.garletia.console.client.server.ServerGroupMultiSelectionField;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionType;

import java.util.Arrays;
import java.util.List;

import org.mule.galaxy.ee.common.rpc.RemoteServerServiceAsync;

/**
 * Define a simple portlet that can show data based in groups.
 */
public abstract class AbstractGroupSupportDashboardPortlet extends AbstractDashboardPortlet
{
    /**
     * Read both when the form is built and when it is saved, so it must not change between
     * configure and save; otherwise saveConfiguration can reach a null or stale selector.
     */
    private boolean enableGroupWidget = true;
    protected final RemoteServerServiceAsync serverService;
    protected ServerGroupMultiSelectionField groupSelector;

    public AbstractGroupSupportDashboardPortlet(AbstractConsoleModule consoleModule,
            PortletDefinition portletDefinition,
            PortletDefinitionType portletDefinitionType)
    {
        super(consoleModule, portletDefinition, portletDefinitionType);
        this.serverService = consoleModule.getServerService();
    }

    public AbstractGroupSupportDashboardPortlet(AbstractConsoleModule consoleModule,
            PortletDefinition portletDefinition, PortletDefinitionType portletDefinitionType,
            String serverId)
    {
        super(consoleModule, portletDefinition, portletDefinitionType, serverId);
        this.serverService = consoleModule.getServerService();
    }

    @Override
    public ContentPanel getConfigurationPanel()
    {
        ContentPanel contentPanel = super.getConfigurationPanel();
        if (isEnableGroupWidget())
        {
            // A new selector replaces the field on every call, so save uses the one from the
            // latest form.
            groupSelector = new ServerGroupMultiSelectionField(serverService, this);
            contentPanel.add((Widget) groupSelector.render());
        }

        return contentPanel;
    }

    @Override
    protected void saveConfiguration()
    {
        if (isEnableGroupWidget()) {
            groupSelector.saveConfiguration();
        }
    }

    public boolean isEnableGroupWidget()
    {
        return enableGroupWidget;
    }

    public void setEnableGroupWidget(boolean enableGroupWidget)
    {
        this.enableGroupWidget = enableGroupWidget;
    }

    public static List<String> getServerGroupIds(PortletDefinition portletDefinition)
    {
        // Returns null, not an empty list, for a missing map, key or value. For example, "g1,g2"
        // gives [g1, g2]; the parts are not trimmed, so "g1, g2" gives " g2".
        if(portletDefinition.getConfiguration() == null) return null;

        String idString = (String) portletDefinition.getConfiguration().get("server.group.ids");
        if (idString == null || idString.isEmpty()) return null;

        String[] ids = idString.split(",");
        return Arrays.asList(ids);
    }

    /**
     * Same key and the same null cases, but the string is returned unsplit.
     */
    public static String getClustersGroupIds(PortletDefinition portletDefinition)
    {

        if(portletDefinition.getConfiguration() == null) return null;

        String idString = (String) portletDefinition.getConfiguration().get("server.group.ids");
        if (idString == null || idString.isEmpty()) return null;

        return idString;
    }
}
