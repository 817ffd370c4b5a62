/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client;

import com.google.gwt.user.client.ui.Widget;

/**
 * A page of the application: the history token it answers to (a trailing "/*" takes parameters)
 * and the tab it shows under. The widget is created on first use.
 */
public abstract class PageInfo {

    private final String name;
    private final int tabIndex;
    private Widget instance;

    public PageInfo(String name, int tabIndex) {
        this.name = name;
        this.tabIndex = tabIndex;
    }

    public abstract Widget createInstance();

    public Widget getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    public String getName() {
        return name;
    }

    public int getTabIndex() {
        return tabIndex;
    }
}
