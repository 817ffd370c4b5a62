/*
 * Base menu panel for a dashboard tab. Subclasses supply the dashboard and quick-start panels, and
 * init registers a "dashboard" page with the galaxy's page manager, at the tab index given to the
 * constructor. The page never builds a widget of its own. When asked for its instance, it puts the
 * given composite into this panel's main area and returns this panel. showQuickstart starts true
 * and is cleared when the quick-start panel is closed.
 */
package com.garletia.console.client.dashboard;

import com.google.gwt.user.client.ui.Widget;
import com.garletia.console.ConsoleGalaxy;

import org.mule.galaxy.ee.web.client.Galaxy;
import org.mule.galaxy.web.client.PageInfo;
import org.mule.galaxy.web.client.ui.panel.MenuPanel;

public abstract class AbstractDashboardMenuPanel extends MenuPanel
{
    private final ConsoleGalaxy galaxy;
    private boolean showQuickstart = true;
    private int dashboardTabIndex;

    public AbstractDashboardMenuPanel(ConsoleGalaxy galaxy, int dashboardTabIndex)
    {
        super(false);
        this.dashboardTabIndex = dashboardTabIndex;
        this.galaxy = galaxy;
    }

    protected abstract DashboardPanel getDashboardPanel();

    protected abstract AbstractQuickStartPanel getQuickstartPanel();

    @Override
    protected void onFirstShow()
    {
        super.onFirstShow();
    }

    public void init()
    {
        createPageInfo("dashboard", getDashboardPanel());
    }

    public void createPageInfo(String token, final Widget composite)
    {
        final AbstractDashboardMenuPanel aPanel = this;

        // createInstance returns null and getInstance reuses this panel, setting its main content
        // on each call instead of building a new page widget.
        final PageInfo page = new PageInfo(token, dashboardTabIndex)
        {

            @Override
            public Widget createInstance()
            {
                return null;
            }

            @Override
            public Widget getInstance()
            {
                aPanel.setMain(composite);
                return aPanel;
            }
        };
        this.getGalaxy().getPageManager().addPage(page);
    }

    public Galaxy getGalaxy()
    {
        return galaxy;
    }

    public boolean isShowQuickstart()
    {
        return showQuickstart;
    }

    public void setShowQuickstart(boolean showQuickstart)
    {
        this.showQuickstart = showQuickstart;
    }

}
