/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui;

import com.extjs.gxt.ui.client.data.BaseModelData;
import com.google.gwt.user.client.ui.Widget;

/**
 * An entry of a navigation menu: its title, the history token it goes to, and optionally the list page
 * shown at that token and the form shown at "token/..." (an item's id, or "new").
 */
public class NavMenuItem extends BaseModelData {

    public static final String TITLE = "title";
    public static final String TOKEN = "token";

    private transient Widget listPanel;
    private transient Widget formPanel;

    public NavMenuItem() {
    }

    public NavMenuItem(String title, String token) {
        this(title, token, null, null);
    }

    public NavMenuItem(String title, String token, Widget listPanel) {
        this(title, token, listPanel, null);
    }

    public NavMenuItem(String title, String token, Widget listPanel, Widget formPanel) {
        set(TITLE, title);
        set(TOKEN, token);
        this.listPanel = listPanel;
        this.formPanel = formPanel;
    }

    public String getTitle() {
        return get(TITLE);
    }

    public String getToken() {
        return get(TOKEN);
    }

    public Widget getListPanel() {
        return listPanel;
    }

    public Widget getFormPanel() {
        return formPanel;
    }
}
