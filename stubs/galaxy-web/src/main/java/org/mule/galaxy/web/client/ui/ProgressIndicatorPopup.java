/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.PopupPanel;

/**
 * A small "Loading..." popup in the middle of the page, shown while something loads.
 */
public class ProgressIndicatorPopup extends PopupPanel {

    public ProgressIndicatorPopup() {
        super(false, false);
        setStyleName("progress-indicator");
        FlowPanel content = new FlowPanel();
        content.add(new Image("images/loading-14x14.gif"));
        content.add(new InlineLabel(" Loading..."));
        setWidget(content);
    }

    /** Shows the popup in the middle of the window. */
    @Override
    public void show() {
        super.show();
        int left = (Window.getClientWidth() - getOffsetWidth()) / 2 + Window.getScrollLeft();
        int top = (Window.getClientHeight() - getOffsetHeight()) / 2 + Window.getScrollTop();
        setPopupPosition(Math.max(left, 0), Math.max(top, 0));
    }
}
