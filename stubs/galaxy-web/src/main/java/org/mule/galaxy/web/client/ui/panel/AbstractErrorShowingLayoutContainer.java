/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.panel;

import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;

/**
 * A page (layout container) that shows its own messages, in 'errorPanel'. The message box joins the
 * container, after the subclass's content, when the first message comes, so it does not disturb the layout.
 */
public abstract class AbstractErrorShowingLayoutContainer extends AbstractShowableContainer implements ErrorPanel {

    protected ErrorContentPanel errorPanel = new ErrorContentPanel();

    public ErrorPanel getErrorPanel() {
        return this;
    }

    private void attachMessages() {
        if (indexOf(errorPanel) < 0) {
            add(errorPanel);
            if (isRendered()) {
                layout(true);
            }
        }
    }

    public void clearErrorMessage() {
        errorPanel.close();
    }

    public void setMessage(Widget message) {
        attachMessages();
        errorPanel.removeAll();
        errorPanel.addMessage(message);
    }

    public Widget setMessage(String message) {
        Widget w = new HTML(message);
        setMessage(w);
        return w;
    }

    public Widget addMessage(String message) {
        Widget w = new HTML(message);
        addMessage(w);
        return w;
    }

    public void addMessage(Widget message) {
        attachMessages();
        errorPanel.addMessage(message);
    }

    public void removeMessage(Widget message) {
        errorPanel.removeMessage(message);
    }
}
