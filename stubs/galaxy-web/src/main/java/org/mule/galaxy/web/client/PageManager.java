/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client;

import com.extjs.gxt.ui.client.event.TabPanelEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.TabPanel;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.web.client.ui.panel.Showable;

/**
 * Holds the application's tabs and pages, and shows the page that the browser's history token names.
 * A token "a/b/c" is answered by page "a/b/c", else by "a/b/*" with parameter "c", else by "a/*" with "b", "c";
 * a page named "a" also answers "a/..." when no other page does.
 */
public class PageManager implements ValueChangeHandler<String> {

    private final TabPanel tabPanel = new TabPanel();
    private final List<String> tabTokens = new ArrayList<String>();
    private final Map<String, PageInfo> pages = new HashMap<String, PageInfo>();
    private final List<Listener<TabPanelEvent>> tabListeners = new ArrayList<Listener<TabPanelEvent>>();
    private PageInfo currentPage;
    private String currentToken;
    private boolean selectingTab;

    public PageManager() {
        tabPanel.setBorders(false);
        tabPanel.addListener(Events.Select, new Listener<TabPanelEvent>() {
            public void handleEvent(TabPanelEvent be) {
                if (selectingTab) {
                    return;
                }
                int index = tabPanel.indexOf(be.getItem());
                if (index >= 0 && index < tabTokens.size() && tabTokens.get(index) != null) {
                    History.newItem(tabTokens.get(index));
                }
            }
        });
        History.addValueChangeHandler(this);
    }

    public TabPanel getTabPanel() {
        return tabPanel;
    }

    /** Adds a tab at the end; returns its index. */
    public int createTab(String name, String token, String toolTip) {
        return createTab(tabTokens.size(), name, token, toolTip, null);
    }

    public int createTab(String name, String token, String toolTip, String id) {
        return createTab(tabTokens.size(), name, token, toolTip, id);
    }

    /** Adds a tab at the given index (at the end when the index is past it); returns its index. */
    public int createTab(int index, String name, String token, String toolTip, String id) {
        TabItem tab = new TabItem(name);
        tab.setLayout(new FitLayout());
        if (id != null) {
            tab.setId(id);
        }
        if (toolTip != null) {
            tab.getHeader().setToolTip(toolTip);
        }
        if (index < 0 || index > tabTokens.size()) {
            index = tabTokens.size();
        }
        tabTokens.add(index, token);
        tabPanel.insert(tab, index);
        return index;
    }

    public PageInfo createPageInfo(String token, final Widget widget, int tabIndex) {
        PageInfo page = new PageInfo(token, tabIndex) {
            public Widget createInstance() {
                return widget;
            }
        };
        addPage(page);
        return page;
    }

    /**
     * Registers a page; the first page registered for a token keeps it (menu panels register theirs first),
     * except that a tab's own token goes to a page of that tab.
     */
    public void addPage(PageInfo page) {
        PageInfo known = pages.get(page.getName());
        int index = page.getTabIndex();
        boolean tabsOwn = index >= 0 && index < tabTokens.size() && page.getName().equals(tabTokens.get(index));
        if (known == null || (tabsOwn && known.getTabIndex() != index)) {
            pages.put(page.getName(), page);
        }
    }

    public PageInfo getPage(String token) {
        return pages.get(token);
    }

    public PageInfo getCurrentPage() {
        return currentPage;
    }

    public String getCurrentToken() {
        return currentToken;
    }

    public void addTabListener(Listener<TabPanelEvent> listener) {
        tabListeners.add(listener);
    }

    public void onValueChange(ValueChangeEvent<String> event) {
        show(event.getValue());
    }

    /** Shows the page for a history token; returns false when no page answers it. */
    public boolean show(String token) {
        if (token == null) {
            return false;
        }
        List<String> params = new ArrayList<String>();
        PageInfo page = findPage(token, params);
        if (page == null) {
            return false;
        }
        currentToken = token;
        // the old page's instance first: pages of a menu panel answer getInstance by putting themselves in the
        // panel's main area, so the new page's must come last
        Widget old = currentPage != null && currentPage != page ? currentPage.getInstance() : null;
        Widget widget = page.getInstance();
        if (old instanceof Showable && old != widget) {
            ((Showable) old).hidePage();
        }
        currentPage = page;

        int index = page.getTabIndex();
        if (index >= 0 && index < tabPanel.getItemCount()) {
            TabItem tab = tabPanel.getItem(index);
            if (tab.getItemCount() == 0 || tab.getWidget(0) != widget) {
                tab.removeAll();
                tab.add(widget);
            }
            selectingTab = true;
            try {
                tabPanel.setSelection(tab);
            } finally {
                selectingTab = false;
            }
            tab.layout(true);
        }
        if (widget instanceof Showable) {
            ((Showable) widget).showPage(params);
        }
        return true;
    }

    private PageInfo findPage(String token, List<String> params) {
        PageInfo page = pages.get(token);
        if (page != null) {
            // a page of its own token ("deployment/new") still gets the token's parts after the first ("new")
            int first = token.indexOf('/');
            if (first > 0) {
                for (String p : token.substring(first + 1).split("/")) {
                    params.add(p);
                }
            }
            return page;
        }
        String prefix = token;
        int slash;
        while ((slash = prefix.lastIndexOf('/')) > 0) {
            String rest = token.substring(slash + 1);
            prefix = prefix.substring(0, slash);
            page = pages.get(prefix + "/*");
            if (page == null) {
                page = pages.get(prefix);
            }
            if (page != null) {
                for (String p : rest.split("/")) {
                    params.add(p);
                }
                return page;
            }
        }
        return null;
    }
}
