/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.panel;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.Window;

/**
 * A modal window with a heading and a body of text, filled on its first showing.
 */
public abstract class AbstractInfoPanel extends Window {

    private boolean filled;

    public AbstractInfoPanel() {
        this(-1);
    }

    public AbstractInfoPanel(int height) {
        setModal(true);
        setClosable(true);
        setResizable(false);
        setWidth(450);
        if (height > 0) {
            setHeight(height);
        }
        setScrollMode(Style.Scroll.AUTO);
        setBodyStyleName("padded-panel");
    }

    public abstract String getHeading();

    public abstract Html getText();

    @Override
    public void show() {
        if (!filled) {
            filled = true;
            setHeadingHtml(getHeading());
            add(getText());
        }
        super.show();
        center();
    }
}
