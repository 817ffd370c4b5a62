/*
 * Shows a JMX tree browser for one server destination inside a padded content panel. The
 * constructors only store the async service and the destination. The browser widget is built in
 * doShowPage after the superclass has done its own page setup, and it is added to the inherited
 * panel field.
 */
package com.garletia.console.client.server.jmx;

import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.garletia.console.client.jmx.JmxTreeBrowser;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;

import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.web.client.ui.panel.AbstractFlowComposite;
import org.mule.galaxy.web.client.ui.panel.PaddedContentPanel;

public class JMXBrowsePanel extends AbstractFlowComposite
{
    private final RemoteMmcServiceAsync serverService;
    private final ServerTypeDestination serverTypeDestination;

    public JMXBrowsePanel(RemoteMmcServiceAsync serverService, ServerTypeDestination serverTypeDestination)
    {
        this.serverService = serverService;
        this.serverTypeDestination = serverTypeDestination;
    }

    /**
     * Convenience constructor that wraps the server id in a ServerTypeDestination, passing false
     * as its second argument.
     */
    public JMXBrowsePanel(RemoteMmcServiceAsync serverService, String serverId)
    {
        this(serverService, new ServerTypeDestination(serverId, false));
    }

    @Override
    public void doShowPage() 
    {
        super.doShowPage();

        // The browser is created here rather than in a constructor, so no browser exists until the
        // page is shown.
        JmxTreeBrowser browser = new JmxTreeBrowser(serverService, serverTypeDestination);
        browser.setAutoHeight(true);
        browser.setAutoWidth(true);
        ContentPanel contentPanel = new PaddedContentPanel();
        contentPanel.add(browser);
        panel.add(contentPanel);
    }
}
