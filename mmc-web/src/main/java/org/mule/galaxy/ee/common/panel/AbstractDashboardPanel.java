/*
 * Base for dashboard pages that keep a list of portlets on a portal, refresh them on a timer and
 * store each portlet's column and index. Subclasses supply the portal, the rendered portlet for a
 * definition and the refresh interval. renderPortlets must run first, because it creates the list
 * that addToDashboard, deleteFromDashboard, refreshAllPortlets and recalculateAndSavePosition all
 * use. Adding or removing a portlet re-reads the position of every tracked portlet and passes its
 * definition to saveToDashboard, which does nothing unless overridden.
 */
package org.mule.galaxy.ee.common.panel;

import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.widget.custom.Portal;
import com.extjs.gxt.ui.client.widget.custom.Portlet;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.FlowPanel;
import com.garletia.console.client.dashboard.portlet.AbstractDashboardPortlet;
import com.garletia.console.client.dashboard.portlet.DashboardPortlet;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionType;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.panel.AbstractShowable;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;

public abstract class AbstractDashboardPanel extends AbstractShowable {

    protected FlowPanel panel;

    protected Portal portal;

    protected static BeanModelFactory factory = BeanModelLookup.get().getFactory(PortletDefinition.class);

    private static final int DEFAULT_NUM_COLUMN = 2;

    protected List<DashboardPortlet> allPortlets;

    protected AbstractDashboardPanel() {
        panel = new FlowPanel();

        initWidget(panel);

    }

    protected abstract AbstractDashboardPortlet getRenderedPortlet(PortletDefinition portletDefinition);


    /**
     * Each tick refreshes every tracked portlet, and hidePage cancels the timer when the page is
     * left.
     */
    protected PortletRefreshTimer portletRefreshTimer = new PortletRefreshTimer();

    protected class PortletRefreshTimer extends Timer {

        public void run() {
            refreshAllPortlets();
        }
    }

    /**
     * Starts a new, empty tracked list and adds a toolbar whose fill item pushes the optional
     * create button to the right. The given definitions are not read here.
     */
    protected void renderPortlets(List<PortletDefinition> portletDefs) {
        allPortlets = new ArrayList<DashboardPortlet>();
        ToolbarButtonBar toolbar = new ToolbarButtonBar();
        toolbar.add(new FillToolItem());
        if (createPortletToolbarItem() != null) toolbar.add(createPortletToolbarItem());
        panel.add(toolbar);
    }


    protected void addToDashboard(PortletDefinitionType type) {

        PortletDefinition portletDefinition = new PortletDefinition();
        portletDefinition.setType(type.getId());
        // A null result means the subclass has no rendering for this type. Nothing is added, but
        // positions are still saved.
        AbstractDashboardPortlet renderedPortlet = getRenderedPortlet(portletDefinition);
        if (renderedPortlet != null) {
            renderedPortlet.render();
            // The new portlet is placed into column 0 of the portal.
            portal.add(renderedPortlet, 0);
            allPortlets.add(renderedPortlet);
        }
        recalculateAndSavePosition();
    }


    protected ToolbarButton createPortletToolbarItem() {
        return null;
    }

    protected ToolbarButton createOperationsToolbarItem() {
        return null;
    }

    protected void saveToDashboard(PortletDefinition portlet) {

    }

    protected void deleteFromDashboard(AbstractDashboardPortlet renderedPortlet) {
        allPortlets.remove(renderedPortlet);
        recalculateAndSavePosition();
    }



    protected int getDefaultNumColumn() {
        return DEFAULT_NUM_COLUMN;
    }


    protected void refreshAllPortlets() {
        for (DashboardPortlet portlet : allPortlets) {
            try {
                // Each refresh is guarded, so a failing portlet is logged and the rest still
                // refresh.
                portlet.refresh();
            } catch (Exception e) {
                GWT.log("Exception while refreshing <" + portlet + ">", e);
            }
        }

    }


    protected abstract int getRefreshInterval();

    protected void recalculateAndSavePosition() {
        for (DashboardPortlet portlet : allPortlets) {
            // The cast requires every tracked portlet to also be a Portlet. The portal's current
            // column and index overwrite the values stored in the definition.
            long col = portal.getPortletColumn((Portlet) portlet);
            long index = portal.getPortletIndex((Portlet) portlet);
            PortletDefinition def = portlet.getPortletDefinition();
            def.setIndex(index);
            def.setColumn(col);
            saveToDashboard(def);
        }
    }

    @Override
    public void hidePage() {
        portletRefreshTimer.cancel();

    }

}
