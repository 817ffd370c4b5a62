/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.panel;

import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;

import java.util.List;

import org.mule.galaxy.web.client.ui.button.ToolbarButton;

/**
 * The tool bar that holds a page's buttons and filter fields.
 */
public class ToolbarButtonBar extends ToolBar {

    public ToolbarButtonBar() {
        addStyleName("toolbar-button-bar");
        setSpacing(2);
    }

    /** Adds each of the buttons, in order. */
    public void add(List<? extends ToolbarButton> buttons) {
        for (ToolbarButton button : buttons) {
            add(button);
        }
    }
}
