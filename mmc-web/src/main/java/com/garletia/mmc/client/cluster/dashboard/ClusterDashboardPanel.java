/*
 * Builds a cluster dashboard page: a "Cluster Nodes" label over a one-column portal that holds a
 * cluster overview portlet, followed by a two-column portal for further portlets. When showPage
 * receives at least one parameter, it fetches portlet definitions from the dashboard service and
 * starts a repeating refresh timer. The fetch first obtains an XSRF token, sets it on the service,
 * and then runs a list loader whose listener calls renderPortlets. renderPortlets replaces
 * whatever definitions arrive with a nodes-control definition and a metric-charting definition for
 * this cluster, and places each permitted one in the next portal column.
 */
package com.garletia.mmc.client.cluster.dashboard;

import com.extjs.gxt.ui.client.data.BaseListLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.ListLoader;
import com.extjs.gxt.ui.client.data.LoadEvent;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.widget.custom.Portal;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.garletia.console.XSRFUtils;
import com.garletia.console.client.AbstractConsoleModule;
import com.garletia.console.client.dashboard.LoadingIndicatorCallback;
import com.garletia.console.client.dashboard.RemoteDashboardServiceAsync;
import com.garletia.console.client.dashboard.portlet.AbstractDashboardPortlet;
import com.garletia.console.client.dashboard.portlet.DashboardPortlet;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionTypes;
import com.garletia.mmc.ClusterData;
import com.garletia.mmc.client.dashboard.portlet.ClusterOverviewPortlet;
import com.garletia.mmc.client.dashboard.portlet.MMCPortletDefinitionTypes;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.ee.common.panel.AbstractDashboardPanel;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.rpc.DefaultLoadListener;

/**
 * renders the cluster dashboard. this will only show if you are navigated to a cluster
 */
public class ClusterDashboardPanel extends AbstractDashboardPanel
{

    /**
     * Supplies the dashboard service, the portlet renderer factory and the permission source used
     * by isPortletAllowed.
     */
    private final AbstractConsoleModule consoleModule;
    /**
     * Its id is stamped on every portlet definition built in showPage and renderPortlets.
     */
    private ClusterData cluster;
    /**
     * Handed to the loading callback and the load listener, so failures while fetching portlets
     * are reported to this panel.
     */
    private ErrorPanel errorPanel;
    /**
     * Replaced by a new instance on each showPage call.
     */
    private ClusterOverviewPortlet clusterOverviewPortlet;

    public ClusterDashboardPanel(AbstractConsoleModule consoleModule, ClusterData cluster, ErrorPanel errorPanel)
    {
        this.consoleModule = consoleModule;
        this.cluster = cluster;
        this.errorPanel = errorPanel;
    }

    public AbstractConsoleModule getConsoleModule()
    {
        return consoleModule;
    }

    public ClusterData getCluster()
    {
        return cluster;
    }

    public ErrorPanel getErrorPanel()
    {
        return errorPanel;
    }

    @Override
    public void showPage(List<String> params)
    {
        // Clears the previous content so that repeated showPage calls do not stack a second set of
        // labels and portals.
        panel.clear();

        final PortletDefinition pd = new PortletDefinition();
        // The definition carries the server-overview-status type id and the cluster id, while the
        // portlet's own type is passed separately in createClusterOverviewPortlet.
        pd.setType(PortletDefinitionTypes.SERVER_OVERVIEW_STATUS_PORTLET.getId());
        pd.setClusterId(cluster.getId());

        this.clusterOverviewPortlet = createClusterOverviewPortlet(consoleModule, pd);
        // The portlet is rendered before it is added to the portal column.
        clusterOverviewPortlet.render();
        
        LabelField clusterNameLabel = new LabelField();
        clusterNameLabel.setValue("Cluster Nodes");
        clusterNameLabel.setStyleName("field-title");
        
        panel.add(clusterNameLabel);

        Portal overviewPortal = new Portal(1);
        overviewPortal.setSpacing(2);

        // A single column with weight 1.0 gives the overview portlet the full width.
        overviewPortal.setColumnWidth(0, 1.0);
        overviewPortal.add(this.clusterOverviewPortlet, 0);
        
        panel.add(overviewPortal);

        // there will be two columns
        portal = new Portal(2);
        portal.setSpacing(2);

        // Two columns of 0.50 each; renderPortlets fills column 0 first and then column 1.
        portal.setColumnWidth(0, 0.50);
        portal.setColumnWidth(1, 0.50);

        panel.add(portal);

        // With an empty params list, only the overview portlet is shown, and no fetch or timer is
        // started; params must not be null.
        if (params.size() > 0)
        {
            fetchPortlets();

            // schedule the refresh
            portletRefreshTimer.scheduleRepeating(getRefreshInterval());
        }
    }

    /**
     * A protected factory method, so a subclass can return a different overview portlet for the
     * same definition.
     */
    protected ClusterOverviewPortlet createClusterOverviewPortlet(AbstractConsoleModule consoleModule, PortletDefinition portletDefinition)
    {
        return new ClusterOverviewPortlet(consoleModule, portletDefinition, MMCPortletDefinitionTypes.CLUSTER_OVERVIEW_PORTLET);
    }

    private void fetchPortlets()
    {
        final RemoteDashboardServiceAsync svc = consoleModule.getDashboardService();
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
        {
            @Override
            public void onSuccess(XsrfToken xsrfToken)
            {
                ((HasRpcToken) svc).setRpcToken(xsrfToken);

                RpcProxy<List<PortletDefinition>> proxy = new RpcProxy<List<PortletDefinition>>()
                {

                    @Override
                    protected void load(Object loadConfig, AsyncCallback<List<PortletDefinition>> callback)
                    {
                        // The LoadingIndicatorCallback wraps the loader's callback together with
                        // errorPanel and panel, and the result reaches the loader through it.
                        svc.getServerPortlets(null, new LoadingIndicatorCallback<List<PortletDefinition>>(errorPanel, panel, callback));
                    }
                };

                BeanModelReader reader = new BeanModelReader();
                // BeanModelReader wraps each PortletDefinition in a BeanModel; toPortletDef
                // converts them back before rendering.
                ListLoader<ListLoadResult<BeanModel>> loader = new BaseListLoader(proxy, reader);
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
                        // Only delegates to the DefaultLoadListener built with errorPanel.
                        super.loaderLoadException(le);
                    }
                });
                loader.load();
            }
        });

    }

    @Override
    protected void renderPortlets(List<PortletDefinition> portletDefs)
    {
        // A fresh list on each call, so allPortlets holds only the portlets placed by this render.
        allPortlets = new ArrayList<>();

        // restrict rendering to only specific types
        portletDefs = new ArrayList<PortletDefinition>();

        PortletDefinition d1 = new PortletDefinition();
        d1.setType(MMCPortletDefinitionTypes.NODES_CONTROL_PORTLET.getId());
        d1.setClusterId(cluster.getId());
        getRenderedPortlet(d1).setCloseable(false);
        portletDefs.add(d1);

        PortletDefinition d2 = new PortletDefinition();
        d2.setType(MMCPortletDefinitionTypes.CLUSTER_METRIC_CHARTING_PORTLET.getId());
        d2.setClusterId(cluster.getId());
        getRenderedPortlet(d2).setCloseable(false);
        portletDefs.add(d2);

        // col advances only for permitted portlets, so if the nodes-control portlet is denied, the
        // chart goes into column 0.
        int col = 0;

        for (PortletDefinition pd : portletDefs)
        {
            // Each call creates a new renderer through the factory, so this instance is the one
            // rendered and added.
            AbstractDashboardPortlet renderedPortlet = getRenderedPortlet(pd);
            if (isPortletAllowed(renderedPortlet))
            {
                renderedPortlet.render();
                allPortlets.add(renderedPortlet);

                portal.add(renderedPortlet, col);
                col++;
            }
        }

    }

    protected boolean isPortletAllowed(DashboardPortlet portlet)
    {
        // Grants the portlet only if the module's permission source holds the permission the
        // portlet declares.
        return consoleModule.getGalaxy().hasPermission(portlet.getRequiredPermission());
    }

    @Override
    protected AbstractDashboardPortlet getRenderedPortlet(PortletDefinition portletDef)
    {
        // Every renderer gets a border, a fixed height of 400 and the shared header style, and
        // none can be closed; nodes-control portlets also cannot be configured.
        AbstractDashboardPortlet renderedPortlet = consoleModule.getDashboardPortletFactory().createRenderer(portletDef);
        renderedPortlet.setBodyBorder(true);
        renderedPortlet.setCloseable(false);
        renderedPortlet.getHeader().addStyleName("server-dashboard-portlet-header");
        // getType() must not be null here, because equals is called on it.
        if (portletDef.getType().equals(MMCPortletDefinitionTypes.NODES_CONTROL_PORTLET.getId()))
        {
            renderedPortlet.setConfigurable(false);
        }
        renderedPortlet.setHeight(400);
        return renderedPortlet;
    }

    @Override
    protected int getRefreshInterval()
    {
        // 60000 ms, so the timer started in showPage fires once per minute.
        return 60000;
    }

    protected ToolBar createToolbar()
    {
        return null;
    }

    public void updateClusterStatus(ClusterData cluster)
    {
        
    }

}
