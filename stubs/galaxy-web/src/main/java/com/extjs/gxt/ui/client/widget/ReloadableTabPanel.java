/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package com.extjs.gxt.ui.client.widget;

import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.TabPanelEvent;

/**
 * A tab panel that also fires Select when the tab already shown is selected again, so its listeners
 * load the tab's page again.
 */
public class ReloadableTabPanel extends TabPanel {

    @Override
    public void setSelection(TabItem item) {
        if (item != null && item == getSelectedItem() && isRendered()) {
            TabPanelEvent event = new TabPanelEvent(this, item);
            fireEvent(Events.Select, event);
            item.fireEvent(Events.Select, event);
            return;
        }
        super.setSelection(item);
    }
}
