/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.admin;

import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.web.client.Galaxy;
import org.mule.galaxy.web.client.PageInfo;
import org.mule.galaxy.web.client.ui.NavMenuItem;
import org.mule.galaxy.web.client.ui.panel.MenuPanel;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.rpc.RemoteSecurityServiceAsync;

/**
 * The administration tab: a menu of "Manage" and "Utilities" items; each item's list page answers its token
 * and its form page answers "token/..." (an item's id, or "new").
 */
public class AdministrationPanel extends MenuPanel {

    /** The token of the tab's own page: the menu with an empty main area. */
    public static final String ADMIN_TOKEN = "admin";

    private final Galaxy galaxy;
    private boolean hasAdminPage;
    private final List<NavMenuItem> manageItems = new ArrayList<NavMenuItem>();
    private final List<NavMenuItem> utilityItems = new ArrayList<NavMenuItem>();

    public AdministrationPanel(Galaxy galaxy) {
        this.galaxy = galaxy;
        setId("adminTabBody");
    }

    public Galaxy getGalaxy() {
        return galaxy;
    }

    public RemoteSecurityServiceAsync getSecurityService() {
        return galaxy.getSecurityService();
    }

    public void addManageMenuItem(NavMenuItem item) {
        manageItems.add(item);
        createPages(item);
    }

    public void addUtilityMenuItem(NavMenuItem item) {
        utilityItems.add(item);
        createPages(item);
    }

    public boolean hasMenuItems() {
        return !manageItems.isEmpty() || !utilityItems.isEmpty();
    }

    private void createPages(NavMenuItem item) {
        if (!hasAdminPage) {
            hasAdminPage = true;
            createPageInfo(ADMIN_TOKEN, null);
        }
        if (item.getListPanel() != null) {
            createPageInfo(item.getToken(), item.getListPanel());
        }
        if (item.getFormPanel() != null) {
            createPageInfo(item.getToken() + "/*", item.getFormPanel());
        }
    }

    public void createPageInfo(String token, final Widget page) {
        final AdministrationPanel admin = this;
        galaxy.getPageManager().addPage(new PageInfo(token, galaxy.getAdministrationTabIndex()) {
            public Widget createInstance() {
                return null;
            }

            public Widget getInstance() {
                admin.setMain(page);
                return admin;
            }
        });
    }

    @Override
    protected void onFirstShow() {
        super.onFirstShow();
        ContentPanel accordion = WidgetHelper.createAccodionWrapperPanel();
        accordion.setAutoHeight(true);
        if (!manageItems.isEmpty()) {
            accordion.add(WidgetHelper.createPanelWithListView("Manage", manageItems, "ADMIN_MANAGE_LIST_ID"));
        }
        if (!utilityItems.isEmpty()) {
            accordion.add(WidgetHelper.createPanelWithListView("Utilities", utilityItems, "ADMIN_UTILITIES_LIST_ID"));
        }
        addMenuItem(accordion);
    }
}
