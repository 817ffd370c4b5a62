/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.panel;

import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.TabPanelEvent;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.TabPanel;
import com.extjs.gxt.ui.client.widget.WidgetComponent;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to a tab panel whose tabs are named (tabNames, in tab order): when a tab is selected it hides the
 * pages of the tab left, clears the menu panel's messages, puts "baseToken/tabName" in the history (without
 * firing it) and shows the pages ({@link Showable}) of the selected tab with the current parameters.
 */
public class ShowableTabListener implements Listener<TabPanelEvent> {

    private final TabPanel tabPanel;
    private final MenuPanel menuPanel;
    private final String baseToken;
    private final List<String> tabNames;
    private List<String> params;
    private TabItem current;

    public ShowableTabListener(TabPanel tabPanel, MenuPanel menuPanel, String baseToken, List<String> params,
                               List<String> tabNames) {
        this.tabPanel = tabPanel;
        this.menuPanel = menuPanel;
        this.baseToken = baseToken;
        this.params = params != null ? params : new ArrayList<String>();
        this.tabNames = tabNames;
    }

    public void setParams(List<String> params) {
        this.params = params != null ? params : new ArrayList<String>();
    }

    public List<String> getParams() {
        return params;
    }

    /** Selects the tab called 'tabName' (the first tab when no tab has that name). */
    public void showTab(String tabName) {
        int index = tabNames.indexOf(tabName);
        TabItem item = tabPanel.getItem(index < 0 ? 0 : index);
        if (item == null) {
            return;
        }
        if (tabPanel.getSelectedItem() == item) {
            select(item);
        } else {
            tabPanel.setSelection(item);
        }
    }

    public void handleEvent(TabPanelEvent event) {
        if (event.getItem() != null) {
            select(event.getItem());
        }
    }

    /** Hides the pages of the selected tab (when the page holding the tabs is left). */
    public void hidePage() {
        if (current != null) {
            for (Showable page : pagesOf(current)) {
                page.hidePage();
            }
            current = null;
        }
    }

    private void select(TabItem item) {
        if (current != null && current != item) {
            hidePage();
        }
        current = item;
        if (menuPanel != null) {
            menuPanel.clearErrorMessage();
        }
        int index = tabPanel.indexOf(item);
        if (baseToken != null && index >= 0 && index < tabNames.size()) {
            String token = baseToken + "/" + tabNames.get(index);
            if (!token.equals(History.getToken())) {
                History.newItem(token, false);
            }
        }
        for (Showable page : pagesOf(item)) {
            page.showPage(params);
        }
    }

    private static List<Showable> pagesOf(TabItem item) {
        List<Showable> pages = new ArrayList<Showable>();
        if (item instanceof Showable) {
            pages.add((Showable) item);
        }
        for (Component c : item.getItems()) {
            Widget w = c instanceof WidgetComponent ? ((WidgetComponent) c).getWidget() : c;
            if (w instanceof Showable) {
                pages.add((Showable) w);
            }
        }
        return pages;
    }
}
