/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.panel;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.ListViewEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.ListView;
import com.extjs.gxt.ui.client.widget.layout.AccordionLayout;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Hyperlink;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

import java.util.List;

import org.mule.galaxy.web.client.ui.NavMenuItem;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;

/**
 * Base of the application's composites, with the small widget makers that pages share.
 */
public class WidgetHelper extends Composite {

    /** Sets the DOM id of the composite's element (after initWidget). */
    public void setId(String id) {
        getElement().setId(id);
    }

    public String getId() {
        return getElement().getId();
    }

    /** A label for the left (heading) column of a table layout. */
    public static Label leftColumnLabel(String text) {
        Label label = new Label(text);
        label.setStyleName("form-label");
        return label;
    }

    public static Label leftColumnLabel(String text, String id) {
        Label label = leftColumnLabel(text);
        label.getElement().setId(id);
        return label;
    }

    /** Styles a widget as a table cell's value and gives it a DOM id. */
    public static <T extends Widget> T cellLabel(T widget, String id) {
        widget.addStyleName("cell-label");
        widget.getElement().setId(id);
        return widget;
    }

    /** Layout data making a widget span 'columns' columns of a table layout. */
    public static TableData colspan(int columns) {
        TableData data = new TableData();
        data.setColspan(columns);
        return data;
    }

    public static Widget newSpacer() {
        InlineLabel spacer = new InlineLabel("\u00a0");
        spacer.setStyleName("spacer");
        return spacer;
    }

    /** A blank of the given CSS width (e.g. "5px"; a bare number counts as pixels). */
    public static Widget newSpacer(String width) {
        Widget spacer = newSpacer();
        spacer.getElement().getStyle().setProperty("display", "inline-block");
        spacer.setWidth(width.matches("\\d+") ? width + "px" : width);
        return spacer;
    }

    public static Widget newSpacerPipe() {
        InlineLabel pipe = new InlineLabel("|");
        pipe.setStyleName("pipe-with-space");
        return pipe;
    }

    public static String noneIfNull(Object value) {
        return value == null ? "None" : value.toString();
    }

    /** Wraps the (HTML-escaped) text in bold when 'bold' holds. */
    public static String stringIsBold(String text, boolean bold) {
        String escaped = SafeHtmlUtils.htmlEscape(text);
        return bold ? "<b>" + escaped + "</b>" : escaped;
    }

    public static Label createTitle(String title) {
        Label label = new Label(title);
        label.setStyleName("title");
        return label;
    }

    /** A section title of a page, in the larger style of its main headings. */
    public static Label createPrimaryTitle(String title) {
        Label label = createTitle(title);
        label.addStyleName("title-primary");
        return label;
    }

    /** The HTML of text that looks like a link (for grid cells whose click the grid handles). */
    public static String createFauxLink(String text) {
        return createFauxLink(text, false);
    }

    /** As createFauxLink(text), HTML-escaping the text first when 'escape' holds. */
    public static String createFauxLink(String text, boolean escape) {
        String html = escape ? SafeHtmlUtils.htmlEscape(text) : text;
        return "<span class=\"hand link\">" + html + "</span>";
    }

    public static Hyperlink createHistoryLink(String text, String token) {
        return new Hyperlink(text, token);
    }

    /** A delete icon; 'handler' (may be null) runs when it is clicked. */
    public static Image deleteImage(ClickHandler handler) {
        Image image = new Image("images/delete_config.gif");
        image.setStyleName("icon-baseline");
        image.addStyleName("hand");
        if (handler != null) {
            image.addClickHandler(handler);
        }
        return image;
    }

    public static Image deleteImage(ClickHandler handler, String id) {
        Image image = deleteImage(handler);
        image.getElement().setId(id);
        return image;
    }

    /** A toolbar button that goes to a history token. */
    public static ToolbarButton createToolbarHistoryButton(String text, final String token) {
        return new ToolbarButton(text, new SelectionListener<ToolbarButtonEvent>() {
            public void componentSelected(ToolbarButtonEvent ce) {
                History.newItem(token);
            }
        });
    }

    /** A toolbar button that goes to a history token, with an icon style (none when empty) and a tool tip. */
    public static ToolbarButton createToolbarHistoryButton(String text, String token, String iconStyle,
                                                           String toolTip) {
        ToolbarButton button = createToolbarHistoryButton(text, token);
        if (iconStyle != null && iconStyle.length() > 0) {
            button.setIconStyle(iconStyle);
        }
        if (toolTip != null && toolTip.length() > 0) {
            button.setToolTip(toolTip);
        }
        return button;
    }

    /**
     * A borderless panel with an accordion layout, for the left-hand menus. The open panel takes the height of its
     * content (the menu's wrapper has no height of its own to fill).
     */
    public static ContentPanel createAccodionWrapperPanel() {
        ContentPanel panel = new ContentPanel();
        panel.setBodyBorder(false);
        panel.setBorders(false);
        panel.setHeaderVisible(false);
        AccordionLayout layout = new AccordionLayout();
        layout.setFill(false);
        panel.setLayout(layout);
        return panel;
    }

    /**
     * A panel titled 'title' whose first widget is a list of the menu items; selecting an item goes to its token.
     */
    public static ContentPanel createPanelWithListView(String title, List<NavMenuItem> items, String id) {
        ContentPanel panel = new ContentPanel();
        panel.setHeadingHtml(title);
        panel.setAutoHeight(true);
        panel.setScrollMode(Style.Scroll.AUTOY);

        ListStore<NavMenuItem> store = new ListStore<NavMenuItem>();
        store.add(items);
        final ListView<NavMenuItem> list = new ListView<NavMenuItem>(store);
        list.setDisplayProperty(NavMenuItem.TITLE);
        list.setBorders(false);
        list.getSelectionModel().setSelectionMode(Style.SelectionMode.SINGLE);
        if (id != null) {
            list.setId(id);
        }
        list.addListener(Events.Select, new Listener<ListViewEvent<NavMenuItem>>() {
            public void handleEvent(ListViewEvent<NavMenuItem> be) {
                NavMenuItem item = be.getModel();
                if (item != null && item.getToken() != null) {
                    History.newItem(item.getToken());
                }
            }
        });
        panel.add(list);
        return panel;
    }

    public static HTML html(String html) {
        return new HTML(html);
    }
}
