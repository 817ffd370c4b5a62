/*
 * Builds the global dashboard. Unless the quickstart panel is to be shown, it loads the saved
 * global portlet definitions over XSRF-protected RPC, lays them out in a draggable multi-column
 * portal and starts a repeating refresh timer. Layout follows stored column and index positions,
 * or a two-column round-robin once a definition carries index -1. Dropping a portlet recalculates
 * and saves positions, and closing one deletes it. The "add portlet" menu lists the portlet types
 * the user may use, and saveToDashboard stores a definition and keeps its server-assigned id; the
 * menu panel supplies permissions, error display and the quickstart decision.
 */
package com.garletia.console.client.dashboard;

import com.extjs.gxt.ui.client.data.BaseListLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.ListLoader;
import com.extjs.gxt.ui.client.data.LoadEvent;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.IconButtonEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.PortalEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.custom.Portal;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.garletia.console.ConsoleGalaxy;
import com.garletia.console.XSRFUtils;
import com.garletia.console.client.DashboardConstants;
import com.garletia.console.client.dashboard.portlet.AbstractDashboardPortlet;
import com.garletia.console.client.dashboard.portlet.DashboardPortletFactory;
import com.garletia.console.client.dashboard.portlet.GlobalDashboardPortlet;
import com.garletia.console.client.dashboard.portlet.PortletPositionComparator;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionType;
import com.garletia.console.portlet.PortletDefinitionTypeNameComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.mule.galaxy.ee.common.panel.AbstractDashboardPanel;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.rpc.AbstractCallback;
import org.mule.galaxy.web.rpc.DefaultLoadListener;

public class DashboardPanel extends AbstractDashboardPanel
{

    /**
     * Serves as the galaxy source for permission checks, the error target for callbacks and the
     * holder of the quickstart panel.
     */
    private AbstractDashboardMenuPanel dashboardMenuPanel;

    private RemoteDashboardServiceAsync dashboardService;

    private DashboardPortletFactory portletFactory;

    /**
     * Portlet types offered in the add menu; they are copied before sorting, so the caller's
     * collection keeps its own order.
     */
    private Collection<PortletDefinitionType> menuItems;

    private final static DashboardConstants dashboardMessages = GWT.create(DashboardConstants.class);

    public DashboardPanel(AbstractDashboardMenuPanel dashboardMenuPanel,
                          RemoteDashboardServiceAsync dashboardService,
                          DashboardPortletFactory portletFactory,
                          Collection<PortletDefinitionType> menuItems)
    {
        super();
        this.dashboardMenuPanel = dashboardMenuPanel;
        this.dashboardService = dashboardService;
        this.portletFactory = portletFactory;
        this.menuItems = menuItems;
    }

    @Override
    public void showPage(List<String> params)
    {
        // When the quickstart panel is shown, no load runs, so this page does not start the
        // refresh timer.
        panel.clear();
        if (dashboardMenuPanel.getGalaxy().isShowDashboard() && dashboardMenuPanel.isShowQuickstart())
        {
            panel.add(dashboardMenuPanel.getQuickstartPanel());
        }
        else
        {
            fetchPortlets();
        }
    }

    private void fetchPortlets()
    {
        // The token is fetched once here, and the proxy and loader are built inside its callback,
        // so the loader's single load reuses that token.
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
        {
            public void onSuccess(XsrfToken xsrfToken)
            {
                ((HasRpcToken) dashboardService).setRpcToken(xsrfToken);
                RpcProxy<List<PortletDefinition>> proxy = new RpcProxy<List<PortletDefinition>>()
                {
                    @Override
                    protected void load(Object loadConfig, AsyncCallback<List<PortletDefinition>> callback)
                    {
                        // The loading indicator is placed in panel and stopped when
                        // getGlobalPortlets answers; errors are reported through
                        // dashboardMenuPanel.
                        dashboardService.getGlobalPortlets(new LoadingIndicatorCallback<List<PortletDefinition>>(dashboardMenuPanel, panel, callback));
                    }
                };

                BeanModelReader reader = new BeanModelReader();
                ListLoader<ListLoadResult<BeanModel>> loader = new BaseListLoader<ListLoadResult<BeanModel>>(proxy, reader);
                loader.addLoadListener(new DefaultLoadListener(dashboardMenuPanel)
                {
                    @Override
                    public void loaderLoad(LoadEvent le)
                    {
                        // The BeanModels from the reader are mapped back to PortletDefinition
                        // objects before rendering.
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
        });
    }

    @Override
    protected void renderPortlets(List<PortletDefinition> portletDefs)
    {
        // The superclass renders first; a new portal is then created and appended to panel on
        // every call.
        super.renderPortlets(portletDefs);

        // The column count comes from getDefaultNumColumn, but only columns 0 and 1 are given
        // widths, half each.
        portal = new Portal(getDefaultNumColumn());
        portal.setBorders(false);
        portal.setSpacing(5);
        portal.setColumnWidth(0, .5);
        portal.setColumnWidth(1, .5);

        // Every drag-and-drop ends in recalculateAndSavePosition, so a moved portlet's new place
        // is saved.
        portal.addListener(Events.Drop, new Listener<PortalEvent>()
        {
            public void handleEvent(PortalEvent pe)
            {
                recalculateAndSavePosition();
            }
        });
        panel.add(portal);

        // Sorting reorders the caller's list in place; the shared index counter below gives
        // correct positions only when column-0 definitions come before column-1 ones, each group
        // in position order.
        Collections.sort(portletDefs, new PortletPositionComparator());

        int pos = 0;
        int index = 0;
        boolean columnChange = false;
        // Once any definition has index -1, isDefaultConfig stays true for it and every later
        // definition, so the rest are placed round-robin too.
        boolean isDefaultConfig = false;
        ConsoleGalaxy galaxy = (ConsoleGalaxy)dashboardMenuPanel.getGalaxy();
        for (PortletDefinition defbean : portletDefs)
        {
            if (defbean.getIndex() == -1)
            {
                isDefaultConfig = true;
            }

            final AbstractDashboardPortlet renderPortlet = getRenderedPortlet(defbean);
            // Null means the factory made no GlobalDashboardPortlet; a portlet with a required
            // permission is kept only if some group of the user has it, and one without a required
            // permission always passes.
            if (renderPortlet == null || (renderPortlet.getRequiredPermission() != null && !galaxy.hasPermissionForAnyGroup(renderPortlet.getRequiredPermission())))
            {
                continue;
            }
            renderPortlet.render();
            if (isDefaultConfig)
            {
                // pos cycles 0, 1, 0, 1, so the first four default portlets fill columns 0, 1, 0
                // and 1 in that order.
                portal.add(renderPortlet, pos);
                if (++pos > 1)
                {
                    pos = 0;
                }
            }
            else
            {
                // index counts positions within the current column and resets to 0 at the first
                // column-1 definition; for columns 0, 0, 1, 1 the inserts go to (index 0, col 0),
                // (1, 0), (0, 1), (1, 1), and skipped portlets do not advance it.
                if (defbean.getColumn() == 1 && !columnChange)
                {
                    index = 0;
                    columnChange = true;
                }
                portal.insert(renderPortlet, index, (int) defbean.getColumn());
                index++;
            }
            // Only portlets that passed the checks and were rendered are added to allPortlets.
            allPortlets.add(renderPortlet);
        }
        GWT.log("Start Main Dashboard Refresh timer from global");
        // The timer starts after each render, with a one-minute interval.
        portletRefreshTimer.scheduleRepeating(getRefreshInterval());
    }

    @Override
    protected AbstractDashboardPortlet getRenderedPortlet(final PortletDefinition portletDef)
    {
        // Any renderer that is not a GlobalDashboardPortlet yields null, which renderPortlets
        // skips; accepted ones get their close button wired to deleteFromDashboard.
        final AbstractDashboardPortlet renderedPortlet = portletFactory.createRenderer(portletDef);
        if (!(renderedPortlet instanceof GlobalDashboardPortlet))
        {
            return null;
        }
        renderedPortlet.getCloseButton().addSelectionListener(new SelectionListener<IconButtonEvent>()
        {

            @Override
            public void componentSelected(IconButtonEvent ce)
            {
                deleteFromDashboard(renderedPortlet);
            }

        });
        return renderedPortlet;
    }

    /**
     * Returns a bare renderer with no type check and no close-button listener; the add menu uses
     * it only to read the required permission of a type.
     */
    protected AbstractDashboardPortlet getPortletReference(PortletDefinition portletDef)
    {
        final AbstractDashboardPortlet portletReference = portletFactory.createRenderer(portletDef);
        return portletReference;
    }

    @Override
    protected ToolbarButton createPortletToolbarItem()
    {
        ToolbarButton scrollerButton = new ToolbarButton(dashboardMessages.addPortlet());
        scrollerButton.setId("DASHBOARD_PANEL_TOOLBAR_MENU_ID");
        Menu scrollMenu = new Menu();
        scrollMenu.setId("DASHBOARD_PANEL_TOOLBAR_BUTTON_ID");
        scrollMenu.setMaxHeight(200);
        // Types are sorted by name on a copy, and each one gets an entry only if the galaxy grants
        // the permission its sample renderer requires; the menu item id is the type id.
        List<PortletDefinitionType> typeList = new ArrayList<PortletDefinitionType>(menuItems);
        Collections.sort(typeList, new PortletDefinitionTypeNameComparator());
        for (PortletDefinitionType type : typeList)
        {
            PortletDefinition portletDefinition = new PortletDefinition();
            portletDefinition.setType(type.getId());
            AbstractDashboardPortlet renderedPortlet = getPortletReference(portletDefinition);
            if (dashboardMenuPanel.getGalaxy().hasPermission(renderedPortlet.getRequiredPermission()))
            {
                MenuItem mitem = new MenuItem(type.getName());
                mitem.setId(type.getId());
                mitem.addSelectionListener(new SelectionListener<MenuEvent>()
                {
                    public void componentSelected(MenuEvent menuEvent)
                    {
                        addToDashboard(type);
                    }
                });
                scrollMenu.add(mitem);
            }

        }
        scrollerButton.setMenu(scrollMenu);
        return scrollerButton;
    }

    /**
     * Returns a button with the same label but an empty menu, so no operation entries are offered.
     */
    @Override
    protected ToolbarButton createOperationsToolbarItem()
    {
        ToolbarButton scrollerButton = new ToolbarButton(dashboardMessages.addPortlet());
        scrollerButton.setId("DASHBOARD_PANEL_OPERATIONS_TOOLBAR_MENU_ID");
        Menu scrollMenu = new Menu();
        scrollMenu.setId("DASHBOARD_PANEL_OPERATIONS_TOOLBAR_BUTTON_ID");
        scrollMenu.setMaxHeight(200);
        scrollerButton.setMenu(scrollMenu);
        return scrollerButton;
    }

    @Override
    protected void saveToDashboard(final PortletDefinition portlet)
    {
        // The token is set on the service before save; on success the server-returned id is
        // written into the same PortletDefinition, so the caller's definition carries its id from
        // then on.
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
        {
            public void onSuccess(XsrfToken xsrfToken)
            {
                ((HasRpcToken) dashboardService).setRpcToken(xsrfToken);
                dashboardService.save(portlet, new AbstractCallback<String>(dashboardMenuPanel)
                {
                    @Override
                    public void onCallFailure(Throwable caught)
                    {
                        super.onCallFailure(caught);
                    }

                    protected void onCallSuccess(String id)
                    {
                        portlet.setId(id);
                    }
                });
            }
        });

    }

    /**
     * 60000 milliseconds, one minute between refreshes.
     */
    protected int getRefreshInterval()
    {
        return 1000 * 60;
    }

    @Override
    public void hidePage()
    {
        super.hidePage();
    }

}
