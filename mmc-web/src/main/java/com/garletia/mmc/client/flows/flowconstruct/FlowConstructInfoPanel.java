/*
 * Shows the detail page for one flow on either a cluster or a standalone server, driven by the
 * page parameters passed to showPage. showPage parses the target and flow from those parameters
 * and refetches only when either one changes. The flow callback then looks up the cluster, or gets
 * an XSRF token and loads the server, before calling showFlow. showFlow builds a heading, an
 * inline help panel and a tab panel holding a summary tab and an endpoints tab, and hands tab
 * selection to a ShowableTabListener. Each tab's select event swaps the help panel, and hidePage
 * is passed on to the listener.
 */
package com.garletia.mmc.client.flows.flowconstruct;

import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.ReloadableTabPanel;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.TabPanel;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.console.XSRFUtils;
import com.garletia.mmc.ClusterData;
import com.garletia.mmc.Flow;
import com.garletia.mmc.FlowId;
import com.garletia.mmc.MuleTargetId;
import com.garletia.mmc.Server;
import com.garletia.mmc.ServerDownException;
import com.garletia.mmc.client.flows.FlowMenuPanel;
import com.garletia.mmc.client.flows.service.endpoint.EndpointsPanel;
import com.garletia.mmc.client.ui.FlowConstants;

import java.util.LinkedList;
import java.util.List;

import org.mule.galaxy.ee.common.rpc.RemoteServerServiceAsync;
import org.mule.galaxy.web.client.Galaxy;
import org.mule.galaxy.web.client.ui.panel.AbstractFlowComposite;
import org.mule.galaxy.web.client.ui.panel.FullContentPanel;
import org.mule.galaxy.web.client.ui.panel.InlineHelpPanel;
import org.mule.galaxy.web.client.ui.panel.ShowableTabListener;
import org.mule.galaxy.web.rpc.AbstractCallback;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

/**
 * Details panel for a flow, showing its summary and endpoints in tabs.
 */
public class FlowConstructInfoPanel extends AbstractFlowComposite
{

    public static final String TOKEN = "flow-construct";
    private final FlowMenuPanel menuPanel;
    private final FlowConstants flowConstants;
    /**
     * Built once in the constructor as the localized flow-details text plus ": ", and used as the
     * heading prefix.
     */
    private final String serverPanelLabel;

    /**
     * Parameters from the latest showPage call; selectTab and the tab listener reuse them.
     */
    private List<String> params;
    /**
     * Together with flowId, identifies the flow that is currently loaded, so showPage can skip a
     * refetch when neither has changed.
     */
    private MuleTargetId muleTargetId;
    /**
     * Assigned only on the standalone-server path of the flow callback; the cluster path leaves it
     * untouched.
     */
    private Server server;
    private FlowId flowId;
    /**
     * Result of the last successful flow fetch; showFlow and the tab factories read it.
     */
    private Flow flow;

    private TabPanel tabPanel;
    /**
     * Stays null until showFlow has run, which is why hidePage and selectTab check it first.
     */
    private ShowableTabListener tabListener;
    private ContentPanel contentPanel;
    private List<String> tabNames = new LinkedList<String>();
    private InlineHelpPanel currentHelp;

    public FlowConstructInfoPanel(final FlowMenuPanel menuPanel)
    {
        this.menuPanel = menuPanel;
        this.flowConstants = menuPanel.getMmcModule().getFlowConstants();
        serverPanelLabel = flowConstants.flowDetails() + ": ";
    }

    public FlowConstants getFlowConstants()
    {
        return flowConstants;
    }

    public FlowMenuPanel getMenuPanel()
    {
        return menuPanel;
    }

    public final Flow getFlow()
    {
        return flow;
    }

    public final Server getServer()
    {
        return server;
    }

    @Override
    public void hidePage()
    {
        // The listener is told only once a flow has been drawn; before that there is nothing to
        // forward to.
        super.hidePage();
        if (tabListener != null)
        {
            tabListener.hidePage();
        }
    }

    @Override
    public void showPage(final List<String> params)
    {
        this.params = params;
        // Fewer than three parameters leave the page as it is. For example, ["CLUSTER", "c1",
        // "f1"] gives the cluster instance c1 and FlowId("f1"); a fourth parameter is decoded and
        // used as the flow name.
        if (params.size() > 2)
        {
            final String typeStr = params.get(0);
            // Enum valueOf throws IllegalArgumentException unless the first parameter is the exact
            // name of a TargetType constant.
            final MuleTargetId.TargetType targetType = MuleTargetId.TargetType.valueOf(typeStr);
            final String idStr = params.get(1);
            MuleTargetId nextMuleTargetId;
            if (MuleTargetId.TargetType.CLUSTER.equals(targetType))
            {
                nextMuleTargetId = MuleTargetId.clusterInstance(idStr);
            }
            else
            {
                nextMuleTargetId = MuleTargetId.standAloneInstance(idStr);
            }
            FlowId nextFlowId;
            if (params.size() > 3)
            {
                final String flowName = FlowMenuPanel.decodeFlowName(params.get(3));
                nextFlowId = new FlowId(params.get(2), flowName);
            }
            else
            {
                nextFlowId = new FlowId(params.get(2));
            }

            // When both target and flow match the loaded ones, only the tab is reselected from the
            // new parameters and nothing is fetched.
            if (nextMuleTargetId.equals(muleTargetId) && nextFlowId.equals(flowId))
            {
                selectTab();
            }
            else
            {
                // The new ids are stored before the asynchronous fetch. A repeat call for the same
                // ids while the fetch is pending therefore takes the selectTab branch, which does
                // nothing until the listener exists.
                muleTargetId = nextMuleTargetId;
                flowId = nextFlowId;
                // Drops the previous flow's content before the fetch, so stale tabs are not shown
                // while the new flow loads.
                panel.clear();
                menuPanel.getMmcModule().getMmcService().getFlow(muleTargetId, flowId,
                    new AbstractFlowCallback(menuPanel, flowConstants)
                    {

                        public void onCallSuccess(final Flow f)
                        {
                            // Stored first so that showFlow, which each branch below reaches only
                            // asynchronously, can read the new flow.
                            flow = f;
                            // Chooses the branch from the target type of the returned flow, not
                            // from the type that was parsed out of the parameters.
                            if (MuleTargetId.TargetType.CLUSTER.equals(flow.getMuleTargetId().getTargetType()))
                            {
                                // The cluster result is not kept; showFlow runs only once the
                                // lookup succeeds.
                                menuPanel.getMmcModule().getMmcService()
                                    .getClusterById(muleTargetId.getId(), new AbstractCallback<ClusterData>(menuPanel)
                                    {

                                        @Override
                                        protected void onCallSuccess(final ClusterData result)
                                        {

                                            showFlow();
                                        }
                                    });
                            }
                            else
                            {
                                // A token is fetched first and set on the service, so that the
                                // getServer call below carries it.
                                XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
                                {
                                    public void onSuccess(final XsrfToken xsrfToken)
                                    {
                                        final RemoteServerServiceAsync serverService = menuPanel.getMmcModule()
                                            .getMmcService();
                                        // Below lines must be included when xsrf token is to be passed as part of rpc
                                        // call.
                                        ((HasRpcToken) serverService).setRpcToken(xsrfToken);
                                        serverService.getServer(muleTargetId.getId(),
                                            new AbstractCallback<Server>(menuPanel)
                                            {

                                                @Override
                                                protected void onCallSuccess(final Server result)
                                                {
                                                    // Stored before drawing so that getServer() returns
                                                    // the loaded server while the tabs are built.
                                                    server = result;
                                                    showFlow();
                                                }
                                            });
                                    }
                                });
                            }
                        }

                        @Override
                        public void onCallFailure(final Throwable exception)
                        {
                            final Galaxy galaxy = menuPanel.getMmcModule().getGalaxy();
                            // A missing item and a down server both send the user to the all-flows
                            // group listing with a matching message; any other error goes to the
                            // inherited handling.
                            if (exception instanceof ItemNotFoundException)
                            {
                                galaxy.setMessageAndGoto("flowsByGroup/all", flowConstants.serverDoesNotExist());
                            }
                            else if (exception instanceof ServerDownException)
                            {
                                galaxy.setMessageAndGoto("flowsByGroup/all", flowConstants.serverIsDown());
                            }
                            else
                            {
                                super.onCallFailure(exception);
                            }
                        }

                    });
            }
        }
    }

    public void showFlow()
    {
        contentPanel = new FullContentPanel();
        // With a target named s1 and flow id f1 the heading reads label + "s1 - f1", using the
        // flow id's toString.
        contentPanel.setHeadingHtml(serverPanelLabel + flow.getMuleTargetName() + " - " + flow.getFlowId());
        // Starts with the summary tip because the summary tab comes first; tab selection replaces
        // it through setHelp.
        currentHelp = new InlineHelpPanel(flowConstants.flows_Details_Summary_Tip(), 19);
        contentPanel.add(currentHelp);

        tabPanel = new ReloadableTabPanel();
        tabPanel.setAutoHeight(true);
        tabPanel.setAutoWidth(true);
        tabPanel.addStyleName("x-tab-panel-header_sub1");

        for (final TabItem tabItem : createTabItems())
        {
            tabPanel.add(tabItem);
            // Records each tab's html title in the order the tabs are added, so the listener can
            // match tab names to tabs.
            tabNames.add(tabItem.getHtml());
        }

        // The listener is given the flow's base URL, the current parameters and the tab names.
        tabListener = new ShowableTabListener(tabPanel, menuPanel, FlowMenuPanel.getFlowBaseUrl(flow), (params != null)
            ? params : null, tabNames);
        tabPanel.addListener(Events.Select, tabListener);
        // Must come after the listener is created, because selectTab does nothing while
        // tabListener is null.
        selectTab();

        contentPanel.add(tabPanel);
        panel.add(contentPanel);
    }

    /**
     * The order of this list sets the tab indexes, so with a summary present, index 0, the
     * fallback in selectTab, is the summary; a null summary item is left out.
     */
    protected List<TabItem> createTabItems()
    {
        final List<TabItem> tabItems = new LinkedList<TabItem>();
        final TabItem summaryTabItem = createSummaryTabItem();
        if (summaryTabItem != null)
        {
            tabItems.add(summaryTabItem);
        }
        tabItems.add(createEndpointsTabItem());
        return tabItems;
    }

    /**
     * The help text is captured per tab, so selecting a tab shows that tab's own tip above the
     * tabs.
     */
    protected final TabItem createTabItem(final String title, final Widget widget, final String help)
    {
        final TabItem tabItem = new TabItem(title);
        tabItem.add(widget);

        tabItem.addListener(Events.Select, new Listener<ComponentEvent>()
        {

            public void handleEvent(ComponentEvent be)
            {
                setHelp(new InlineHelpPanel(help));
            }
        });
        return tabItem;
    }

    protected final TabItem createSummaryTabItem()
    {
        // Goes through the overridable createSummaryPanel, so subclasses can replace the summary
        // content while keeping the title and tip.
        final Widget summaryPanel = createSummaryPanel(menuPanel, flow);
        return createTabItem(flowConstants.summary(), summaryPanel, flowConstants.flows_Details_Summary_Tip());
    }

    protected Widget createSummaryPanel(final FlowMenuPanel flowTabPanel, final Flow flow)
    {
        return new FlowConstructSummaryPanel(flowTabPanel, flow);
    }

    protected Widget createAuditPanel(final FlowMenuPanel flowTabPanel, final String serverId, final Flow flow)
    {
        return null;
    }

    /**
     * Passes the current parameters to the listener and shows the tab named by the third
     * parameter, or the first tab when there are only two or fewer parameters.
     */
    private void selectTab()
    {
        if (tabListener != null)
        {
            tabListener.setParams(params);
            if (params.size() > 2)
            {
                final String tabName = params.get(2);
                tabListener.showTab(tabName);
            }
            else
            {
                tabPanel.setSelection(tabPanel.getItem(0));
            }
        }
    }

    /**
     * Requires showFlow to have built contentPanel. Inserting at index 0 keeps the help above the
     * tab panel, which was added after it, and layout(true) redraws the panel with the new help.
     */
    protected final void setHelp(final InlineHelpPanel helpPanel)
    {
        contentPanel.remove(currentHelp);
        currentHelp = helpPanel;
        contentPanel.insert(helpPanel, 0);
        contentPanel.layout(true);
    }

    private TabItem createEndpointsTabItem()
    {
        final Widget endointsPanel = createEndpointsPanel(getMenuPanel(), getFlow());
        return createTabItem(flowConstants.endpoints(), endointsPanel, getFlowConstants()
            .flows_Details_Endpoints_Tip());
    }

    /**
     * Hook for subclasses; by default the endpoints tab shows an EndpointsPanel for the flow.
     */
    protected Widget createEndpointsPanel(final FlowMenuPanel flowTabPanel, final Flow flow)
    {
        return new EndpointsPanel(flowTabPanel, flow);
    }

    /**
     * Base callback for flow fetches. Its constructor is private, so only the enclosing class can
     * create subclasses. Its failure handling sends missing and down servers to the all-flows
     * listing with a message.
     */
    public static abstract class AbstractFlowCallback extends AbstractCallback<Flow>
    {
        private final FlowMenuPanel menuPanel;
        private final FlowConstants flowConstants;

        private AbstractFlowCallback(final FlowMenuPanel panel, final FlowConstants flowConstants)
        {
            super(panel);
            this.menuPanel = panel;
            this.flowConstants = flowConstants;
        }

        public void onCallFailure(final Throwable exception)
        {
            final Galaxy galaxy = menuPanel.getMmcModule().getGalaxy();
            if (exception instanceof ItemNotFoundException)
            {
                galaxy.setMessageAndGoto("flowsByGroup/all", flowConstants.serverDoesNotExist());
            }
            else if (exception instanceof ServerDownException)
            {
                galaxy.setMessageAndGoto("flowsByGroup/all", flowConstants.serverIsDown());
            }
            else
            {
                super.onCallFailure(exception);
            }
        }

    }

    /**
     * @return the muleTargetId
     */
    public MuleTargetId getMuleTargetId()
    {
        return muleTargetId;
    }

    /**
     * @param muleTargetId the muleTargetId to set
     */
    public void setMuleTargetId(final MuleTargetId muleTargetId)
    {
        this.muleTargetId = muleTargetId;
    }

}
