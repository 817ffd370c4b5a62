/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui;

import com.extjs.gxt.ui.client.core.El;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.user.client.Event.NativePreviewEvent;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;

import org.mule.galaxy.web.client.ui.panel.ErrorContentPanel;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;

/**
 * A modal popup holding a form ('fpanel', headerless until a subclass shows its header), with its own
 * messages above the form. Subclasses fill the form and call hide() when done.
 */
public abstract class AbstractErrorHandlingPopup extends PopupPanel implements ErrorPanel {

    protected FormPanel fpanel = new FormPanel();
    private final ErrorContentPanel messages = new ErrorContentPanel();

    public AbstractErrorHandlingPopup() {
        super(false, true);
        setStyleName("error-handling-popup");
        fpanel.setHeaderVisible(false);
        fpanel.setBodyBorder(false);
        fpanel.setWidth(450);
        messages.hide();
        FlowPanel content = new FlowPanel();
        content.add(messages);
        content.add(fpanel);
        setWidget(content);
    }

    /**
     * The drop-down lists and menus of the form's GXT fields float outside the popup, marked x-ignore: being modal,
     * the popup would cancel clicks on them; they are let through, as GXT's own modal panel does.
     */
    @Override
    protected void onPreviewNativeEvent(NativePreviewEvent event) {
        super.onPreviewNativeEvent(event);
        EventTarget target = event.getNativeEvent().getEventTarget();
        if (Element.is(target) && El.fly(Element.as(target)).findParent(".x-ignore", -1) != null) {
            event.consume();
        }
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
