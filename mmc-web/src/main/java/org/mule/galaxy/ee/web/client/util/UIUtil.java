/*
 * Adds client helpers to the shared UIUtil: finding and toggling the toolbar button that owns a
 * menu, building an HTML failure summary, and swapping a panel's content for a loading label.
 */
package org.mule.galaxy.ee.web.client.util;

import com.extjs.gxt.ui.client.widget.Label;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.List;

import org.mule.galaxy.web.client.ui.button.ToolbarButton;

public final class UIUtil extends org.mule.galaxy.web.client.ui.util.UIUtil {

    /**
     * Does nothing when the menu has no parent button recorded, so callers need not check first.
     */
    public static void setToolbarButtonState(Menu menu, boolean enabled) {
        ToolbarButton parent = getToolbarButtonParent(menu);
        if (parent != null) {
            parent.setEnabled(enabled);
        }
    }

    /**
     * Reads the button stored in the menu's data under the key "parent"; the cast fails if another
     * type was stored there.
     */
    public static ToolbarButton getToolbarButtonParent(Menu menu) {
        return (ToolbarButton) menu.getData("parent");
    }

    /**
     * One item is written straight after the heading, and any other count becomes a bullet list,
     * so an empty list gives an empty ul; e.g. "Delete failed" with [a, b] gives <div>Delete
     * failed:</div><ul><li>a</li><li>b</li></ul>.
     */
    public static String getFailureMessage(String message, List<?> failed) {
        StringBuilder html = new StringBuilder("<div>" + message + ":</div>");
        if (failed.size() == 1) {
            html.append(SafeHtmlUtils.htmlEscape(String.valueOf(failed.iterator().next())));
        } else {
            html.append("<ul>");
            for (Object object : failed) {
                html.append("<li>");
                html.append(SafeHtmlUtils.htmlEscape(object.toString()));
                html.append("</li>");
            }
            html.append("</ul>");
        }
        return html.toString();
    }

    public static void toggleLoadingMessagePanel(FlowPanel panel, boolean doShow) {
        // Clearing first keeps repeated shows from stacking labels and lets a hide remove the
        // label.
        panel.clear();                          
        if (doShow) {
            panel.setStyleName("small-ajax-padded-msg");
            panel.add(new Label("Loading..."));
        } else {
            panel.removeStyleName("small-ajax-padded-msg");
        }
    }

    public static void toggleLoadingMessagePanel(LayoutContainer panel, boolean doShow) {
        panel.removeAll();
        if (doShow) {
            panel.setStyleName("small-ajax-padded-msg");
            // The cast selects the add(Widget) overload for the GXT label.
            panel.add((Widget) new Label("Loading..."));
        } else {
            panel.removeStyleName("small-ajax-padded-msg");
        }
    }


}
