/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.panel;

import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;

/**
 * The tool bar that holds a page's buttons and filter fields.
 */
public class ToolbarButtonBar extends ToolBar {

    public ToolbarButtonBar() {
        addStyleName("toolbar-button-bar");
        setSpacing(2);
    }
}
