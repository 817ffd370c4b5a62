/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.panel;

import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;

/**
 * A page that shows its own messages above its content ('panel', emptied each time the page is shown).
 * Subclasses call initWidget(getMainPanel()).
 */
public abstract class AbstractErrorShowingComposite extends AbstractShowable implements ErrorPanel {

    protected FlowPanel panel = new FlowPanel();
    private final FlowPanel mainPanel = new FlowPanel();
    private final ErrorContentPanel messages = new ErrorContentPanel();

    public AbstractErrorShowingComposite() {
        messages.hide();
        mainPanel.add(messages);
        mainPanel.add(panel);
    }

    @Override
    public void doShowPage() {
        panel.clear();
    }

    protected FlowPanel getMainPanel() {
        return mainPanel;
    }

    public ErrorPanel getErrorPanel() {
        return this;
    }

    public void clearErrorMessage() {
        messages.close();
    }

    public void setMessage(Widget message) {
        messages.removeAll();
        messages.addMessage(message);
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
        messages.addMessage(message);
    }

    public void removeMessage(Widget message) {
        messages.removeMessage(message);
    }
}
