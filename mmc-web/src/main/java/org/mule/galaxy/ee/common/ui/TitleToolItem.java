package org.mule.galaxy.ee.common.ui;

import com.extjs.gxt.ui.client.widget.toolbar.LabelToolItem;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;

/**
 * The title at the start of a {@link TitleToolbar}.
 */
public class TitleToolItem extends LabelToolItem {

    public TitleToolItem() {
        addStyleName("title-tool-item");
    }

    /**
     * Escapes the label so it shows as literal text, not markup. A null label shows an empty
     * title.
     */
    public void setLabel(String label) {
        setHtml(label == null ? "" : SafeHtmlUtils.htmlEscape(label));
    }
}
