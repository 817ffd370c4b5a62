/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.button;

import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.menu.Menu;

/**
 * A button for the application's toolbars. Its selection listeners receive a {@link ToolbarButtonEvent};
 * a menu set on it knows the button as its "parent" data.
 */
public class ToolbarButton extends Button {

    public ToolbarButton() {
        setStyleName("toolbar-btn");
    }

    public ToolbarButton(String text) {
        this();
        setText(text);
    }

    public ToolbarButton(String text, SelectionListener<ToolbarButtonEvent> listener) {
        this(text);
        addSelectionListener(listener);
    }

    /** Takes listeners of {@link ToolbarButtonEvent} (or of any super type of it). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void addSelectionListener(SelectionListener listener) {
        addListener(Events.Select, listener);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void removeSelectionListener(SelectionListener listener) {
        removeListener(Events.Select, listener);
    }

    @Override
    public void setMenu(Menu menu) {
        super.setMenu(menu);
        if (menu != null) {
            menu.setData("parent", this);
        }
    }

    @Override
    protected void onClick(ComponentEvent ce) {
        ce.preventDefault();
        if (!isEnabled()) {
            return;
        }
        ToolbarButtonEvent be = new ToolbarButtonEvent(this);
        if (!fireEvent(Events.BeforeSelect, be)) {
            return;
        }
        if (menu != null && !menu.isVisible()) {
            showMenu();
        }
        fireEvent(Events.Select, be);
    }
}
