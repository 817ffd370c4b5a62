/*
 * Builds the dashboard for one server: a full-width overview portlet on top and a two-column
 * portal below for deployment status and metric charts. showPage lays out the panels only when the
 * server's last health status is "ok". If page parameters are present, it then loads server
 * portlet definitions over XSRF-protected RPC and starts the repeating refresh timer. The load
 * result reaches renderPortlets, which fills the two-column portal. updateServerStatus later swaps
 * in a new Server and sets toolbar button state, and subclasses can supply a toolbar and a
 * different overview portlet through the two protected factory methods.
 */
package com.garletia.console.client.dashboard;

import com.extjs.gxt.ui.client.data.BaseListLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.ListLoader;
import com.extjs.gxt.ui.client.data.LoadEvent;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.widget.custom.Portal;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.garletia.console.XSRFUtils;
import com.garletia.console.client.AbstractConsoleModule;
import com.garletia.console.client.dashboard.portlet.AbstractDashboardPortlet;
import com.garletia.console.client.dashboard.portlet.DashboardPortlet;
import com.garletia.console.client.dashboard.portlet.ServerDashboardPortlet;
import com.garletia.console.client.dashboard.portlet.ServerOverviewPortlet;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionTypes;
import com.garletia.mmc.Server;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.ee.common.dto.ServerHealth;
import org.mule.galaxy.ee.common.panel.AbstractDashboardPanel;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.rpc.DefaultLoadListener;

public class BaseServerDashboardPanel extends AbstractDashboardPanel
{
    private final AbstractConsoleModule consoleModule;

    /**
     * Not final because updateServerStatus replaces it; the overview definition and the portlet
     * definitions use the id of whichever Server is held when they are built.
     */
    private Server server;

    private ErrorPanel errorPanel;

    private ToolbarButton restartBtn;

    private boolean jvmRestartEnabled;

    /**
     * Must be assigned before any load result arrives, because renderPortlets appends it to
     * allPortlets; showPage creates it before calling fetchPortlets.
     */
    private ServerOverviewPortlet serverOverviewPortlet;

    public BaseServerDashboardPanel(AbstractConsoleModule consoleModule, Server server, ErrorPanel errorPanel)
    {
        super();
        this.consoleModule = consoleModule;
        this.server = server;
        this.errorPanel = errorPanel;
    }

    public AbstractConsoleModule getConsoleModule()
    {
        return consoleModule;
    }

    public Server getServer()
    {
        return server;
    }

    public ErrorPanel getErrorPanel()
    {
        return errorPanel;
    }

    @Override
    public void showPage(List<String> params)
    {
        // Any status other than exactly "ok" leaves the page as it was, including whatever it
        // showed before, and no load or timer is started.
        if (!"ok".equals(server.getHealth().getLastStatus()))
        {
            return;
        }

        // Clearing first keeps repeated showPage calls from stacking a second overview and portal
        // under the first.
        panel.clear();

        ToolBar toolBar = createToolbar();
        final PortletDefinition pd = new PortletDefinition();
        pd.setType(PortletDefinitionTypes.SERVER_OVERVIEW_STATUS_PORTLET.getId());
        pd.setServerId(server.getId());

        // The portlet is rendered before the toolbar is attached as its top component;
        // createToolbar returns null here, so only subclasses that override it get a toolbar.
        this.serverOverviewPortlet = createBaseServerOverviewPortlet(consoleModule, pd);
        serverOverviewPortlet.render();

        if (toolBar != null)
        {
            serverOverviewPortlet.setTopComponent(toolBar);
        }
        // A separate single-column portal gives the overview the full width, independent of the
        // 50/50 split used below.
        Portal overviewPortal = new Portal(1);
        overviewPortal.setSpacing(2);
        overviewPortal.setColumnWidth(0, 1.0);
        overviewPortal.add(serverOverviewPortlet, 0);

        panel.add(overviewPortal);

        // Reassigns the inherited portal field, which renderPortlets fills later; the two columns
        // at 0.5 each match the two fixed definitions it adds.
        portal = new Portal(2);
        portal.setSpacing(2);
        portal.setColumnWidth(0, 0.5);
        portal.setColumnWidth(1, 0.5);

        panel.add(portal);

        // Only a non-empty parameter list triggers the load and the timer; with no parameters the
        // page shows just the overview and an empty portal.
        if (params.size() > 0)
        {
            fetchPortlets();
            // getRefreshInterval returns 60000 milliseconds, so the timer fires once a minute.
            portletRefreshTimer.scheduleRepeating(getRefreshInterval());

        }

    }

    /**
     * Override point for subclasses that need a different overview; the server id comes from the
     * current server field, not from the definition passed in.
     */
    protected ServerOverviewPortlet createBaseServerOverviewPortlet(AbstractConsoleModule consoleModule,
                    PortletDefinition portletDefinition)
    {
        return new ServerOverviewPortlet(consoleModule, portletDefinition, PortletDefinitionTypes.SERVER_OVERVIEW_STATUS_PORTLET, server.getId());
    }

    private void fetchPortlets()
    {
        final RemoteDashboardServiceAsync svc = consoleModule.getDashboardService();
        RpcProxy<List<PortletDefinition>> proxy = new RpcProxy<List<PortletDefinition>>()
        {

            @Override
            protected void load(Object loadConfig, AsyncCallback<List<PortletDefinition>> callback)
            {
                // The XSRF token is requested inside load, so every loader load fetches a new
                // token and sets it on the service before getServerPortlets runs.
                XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
                {
                    public void onSuccess(XsrfToken xsrfToken)
                    {
                        ((HasRpcToken) svc).setRpcToken(xsrfToken);
                        // LoadingIndicatorCallback shows an indicator in panel while the call is
                        // pending and then forwards the result or failure to the loader's
                        // callback.
                        svc.getServerPortlets(server.getId(), new LoadingIndicatorCallback<List<PortletDefinition>>(errorPanel, panel, callback));
                    }

                });

            }

        };

        // BeanModelReader turns the returned PortletDefinition beans into BeanModels, which
        // loaderLoad converts back with PortletDefinition.toPortletDef before rendering.
        BeanModelReader reader = new BeanModelReader();
        ListLoader<ListLoadResult<BeanModel>> loader = new BaseListLoader<ListLoadResult<BeanModel>>(proxy, reader);
        loader.addLoadListener(new DefaultLoadListener(errorPanel)
        {
            @Override
            public void loaderLoad(LoadEvent le)
            {
                List<BeanModel> portlets = ((ListLoadResult<BeanModel>) le.getData()).getData();
                renderPortlets(PortletDefinition.toPortletDef(portlets));
            }

            @Override
            public void loaderLoadException(LoadEvent le)
            {
                super.loaderLoadException(le);
            }
        });

        loader.load();
    }

    @Override
    protected void renderPortlets(List<PortletDefinition> portletDefs)
    {
        // Both lists are rebuilt from scratch: the definitions received from the server are
        // replaced by two fixed ones for the current server, deployment status first, then metric
        // charting.
        allPortlets = new ArrayList<DashboardPortlet>();
        portletDefs = new ArrayList<PortletDefinition>();

        PortletDefinition d2 = new PortletDefinition();
        d2.setType(PortletDefinitionTypes.DEPLOYMENT_STATUS_PORTLET.getId());
        d2.setServerId(server.getId());
        portletDefs.add(d2);

        PortletDefinition d1 = new PortletDefinition();
        d1.setType(PortletDefinitionTypes.SERVER_METRIC_CHARTING_PORTLET.getId());
        d1.setServerId(server.getId());
        portletDefs.add(d1);

        // col advances only for accepted portlets, so with both allowed, deployment status goes to
        // column 0 and charting to column 1; if the first is rejected, charting lands in column 0.
        int col = 0;
        for (PortletDefinition pd : portletDefs)
        {
            final AbstractDashboardPortlet renderedPortlet = getRenderedPortlet(pd);
            // A portlet is kept only if the factory returned a ServerDashboardPortlet and the user
            // holds its required permission; anything else is dropped without rendering.
            if (renderedPortlet instanceof ServerDashboardPortlet && isPortletAllowed(renderedPortlet))
            {
                renderedPortlet.render();
                allPortlets.add(renderedPortlet);
                portal.add(renderedPortlet, col);
                col++;
            }
        }

        // The overview is tracked in allPortlets with the others but is not added to this portal,
        // because it already sits in the single-column overview portal.
        allPortlets.add(serverOverviewPortlet);
    }

    /**
     * Uses hasPermission on the galaxy; DashboardPanel checks its global portlets with
     * hasPermissionForAnyGroup instead.
     */
    protected boolean isPortletAllowed(DashboardPortlet portlet)
    {
        return this.consoleModule.getGalaxy().hasPermission(portlet.getRequiredPermission());
    }

    @Override
    protected AbstractDashboardPortlet getRenderedPortlet(final PortletDefinition portletDef)
    {
        // Server portlets get a border, no close button, a fixed height of 400 and a shared header
        // style; only the deployment status portlet also loses its configuration option.
        final AbstractDashboardPortlet renderedPortlet = consoleModule.getDashboardPortletFactory().createRenderer(portletDef);
        renderedPortlet.setBodyBorder(true);
        renderedPortlet.setCloseable(false);
        renderedPortlet.getHeader().addStyleName("server-dashboard-portlet-header");
        if (portletDef.getType().equals(PortletDefinitionTypes.DEPLOYMENT_STATUS_PORTLET.getId()))
        {
            renderedPortlet.setConfigurable(false);
        }
        renderedPortlet.setHeight(400);
        return renderedPortlet;
    }

    @Override
    protected int getRefreshInterval()
    {
        return 1000 * 60;
    }

    /**
     * Null means no toolbar; showPage checks for null before attaching one.
     */
    protected ToolBar createToolbar()
    {
        return null;
    }

    /**
     * The restart button is disabled first and re-enabled only when JVM restart is enabled and the
     * status is "ok"; with JVM restart off it stays disabled whatever the status, and a null
     * button skips all of this.
     */
    private void toggleToolbarButtons(String lastStatus)
    {
        boolean isOk = lastStatus.equals("ok");

        if (restartBtn != null)
        {
            restartBtn.setEnabled(false);

            if (jvmRestartEnabled)
            {
                restartBtn.setEnabled(isOk);
            }
        }
    }

    /**
     * Replaces the held server and updates the buttons only when health is present; it does not
     * rebuild the page layout.
     */
    public void updateServerStatus(Server s)
    {
        this.server = s;
        ServerHealth health = server.getHealth();
        if (health != null)
        {
            toggleToolbarButtons(health.getLastStatus());
        }

    }

}
