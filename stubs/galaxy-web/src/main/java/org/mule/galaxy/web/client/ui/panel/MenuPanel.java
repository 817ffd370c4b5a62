/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.panel;

import com.extjs.gxt.ui.client.widget.Layout;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.layout.FlowLayout;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.List;

/**
 * A tab's body: a menu on the left (optional) and the current page ("main") on the right, with the tab's
 * messages above the page. The menu and the page area are layout containers whose layouts subclasses may
 * choose (createMenuLayout, createCenterLayout). On its first showing it calls onFirstShow, where subclasses
 * build the menu.
 */
public class MenuPanel extends AbstractErrorShowingComposite {

    private final FlowPanel root = new FlowPanel();
    private final LayoutContainer leftMenu;
    private final LayoutContainer center;
    private Widget main;
    private boolean firstShow = true;

    public MenuPanel() {
        this(true);
    }

    public MenuPanel(boolean showLeftMenu) {
        leftMenu = new LayoutContainer(createMenuLayout());
        center = new LayoutContainer(createCenterLayout());
        root.setStyleName("menu-panel");
        leftMenu.setStyleName("left-menu");
        FlowPanel right = new FlowPanel();
        right.setStyleName(showLeftMenu ? "main-panel" : "main-panel-full");
        if (showLeftMenu) {
            root.add(leftMenu);
        }
        panel.add(center);
        right.add(getMainPanel());
        root.add(right);
        initWidget(root);
    }

    /** The layout of the menu's container; a flow layout by default. */
    protected Layout createMenuLayout() {
        return new FlowLayout();
    }

    /** The layout of the page's container; a flow layout by default. */
    protected Layout createCenterLayout() {
        return new FlowLayout();
    }

    /** Adds a widget to the left menu. */
    public void addMenuItem(Widget widget) {
        leftMenu.add(widget);
        relayout(leftMenu);
    }

    public void addMenuItem(Widget widget, int index) {
        leftMenu.insert(widget, index);
        relayout(leftMenu);
    }

    public void removeMenuItem(Widget widget) {
        leftMenu.remove(widget);
        relayout(leftMenu);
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
        center.removeAll();
        main = widget;
        if (widget != null) {
            center.add(widget);
        }
        relayout(center);
    }

    /** The page area keeps the current page; showing the menu panel does not empty it. */
    @Override
    public void doShowPage() {
    }

    /**
     * The tab sizes the menu panel; the page area takes its height below the messages, so that a page of a fit
     * or border layout (the Flow analyzer's) has a height to fill.
     */
    @Override
    public void setPixelSize(int width, int height) {
        super.setPixelSize(width, height);
        center.setHeight(height - panel.getElement().getOffsetTop());
        relayout(center);
    }

    private static void relayout(LayoutContainer container) {
        if (container.isRendered()) {
            container.layout(true);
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
