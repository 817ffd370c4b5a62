/*
 * Toolbar styled as a panel header that can show a title as its first item.
 */
package org.mule.galaxy.ee.common.ui;

import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;

public class TitleToolbar extends ToolBar {

    private TitleToolItem titleLabel = new TitleToolItem();

    public TitleToolbar() {
        super();
        // Appending the classes keeps the toolbar's base style and adds the header styling.
        baseStyle += " x-panel-header title-toolbar";
    }
    
    public TitleToolbar(String title) {
        this();
        setTitle(title);
        // Index 0 puts the title ahead of any items added later.
        insert(titleLabel, 0);
    }

    public void setTitle(String title) {
        titleLabel.setLabel(title);
    }
}
