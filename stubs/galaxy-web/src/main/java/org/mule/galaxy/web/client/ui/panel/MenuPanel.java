/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.panel;

import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.List;

/**
 * A tab's body: a menu on the left (optional) and the current page ("main") on the right, with the tab's
 * messages above the page. On its first showing it calls onFirstShow, where subclasses build the menu.
 */
public class MenuPanel extends AbstractErrorShowingComposite {

    private final FlowPanel root = new FlowPanel();
    private final FlowPanel leftMenu = new FlowPanel();
    private final FlowPanel center = new FlowPanel();
    private Widget main;
    private boolean firstShow = true;

    public MenuPanel() {
        this(true);
    }

    public MenuPanel(boolean showLeftMenu) {
        root.setStyleName("menu-panel");
        leftMenu.setStyleName("left-menu");
        center.setStyleName(showLeftMenu ? "main-panel" : "main-panel-full");
        if (showLeftMenu) {
            root.add(leftMenu);
        }
        center.add(getMainPanel());
        root.add(center);
        initWidget(root);
    }

    /** Adds a widget to the left menu. */
    public void addMenuItem(Widget widget) {
        leftMenu.add(widget);
    }

    public void addMenuItem(Widget widget, int index) {
        leftMenu.insert(widget, index);
    }

    public void removeMenuItem(Widget widget) {
        leftMenu.remove(widget);
    }

    public Widget getMain() {
        return main;
    }

    /** Puts a page in the main area, hiding the one that was there. */
    public void setMain(Widget widget) {
        if (main == widget) {
            return;
        }
        if (main instanceof Showable) {
            ((Showable) main).hidePage();
        }
        panel.clear();
        main = widget;
        if (widget != null) {
            panel.add(widget);
        }
    }

    public boolean isFirstShow() {
        return firstShow;
    }

    protected void onFirstShow() {
    }

    @Override
    public void showPage(List<String> params) {
        this.params = params;
        if (firstShow) {
            firstShow = false;
            onFirstShow();
        }
        if (main instanceof Showable) {
            ((Showable) main).showPage(params);
        }
    }

    @Override
    public void hidePage() {
        if (main instanceof Showable) {
            ((Showable) main).hidePage();
        }
    }
}
