/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui;

import com.google.gwt.user.client.ui.Anchor;

/**
 * A link to a page outside the application, optionally opened in another window ('target').
 */
public class ExternalHyperlink extends Anchor {

    public ExternalHyperlink(String text, String href) {
        super(text, href);
    }

    public ExternalHyperlink(String text, String href, String target) {
        super(text, href, target);
    }

    public void setId(String id) {
        getElement().setId(id);
    }

    public void setToolTip(String toolTip) {
        setTitle(toolTip);
    }
}
