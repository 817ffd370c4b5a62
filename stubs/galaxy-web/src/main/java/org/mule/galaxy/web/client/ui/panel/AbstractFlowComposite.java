/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.panel;

import com.google.gwt.user.client.ui.FlowPanel;

/**
 * A page held in a flow panel, emptied each time the page is shown.
 */
public abstract class AbstractFlowComposite extends AbstractShowable {

    protected FlowPanel panel = new FlowPanel();

    public AbstractFlowComposite() {
        initWidget(panel);
    }

    @Override
    public void doShowPage() {
        panel.clear();
    }
}
