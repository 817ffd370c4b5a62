/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.panel;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.web.client.ui.ProgressIndicatorPopup;

/**
 * A page composite: showPage keeps the parameters and calls doShowPage, which subclasses fill in.
 */
public abstract class AbstractShowable extends WidgetHelper implements Showable {

    protected List<String> params = new ArrayList<String>();

    /** A "Loading..." popup pages show while a long call runs. */
    protected ProgressIndicatorPopup progressIndicatorPopup = new ProgressIndicatorPopup();

    public void showPage(List<String> params) {
        this.params = params != null ? params : new ArrayList<String>();
        doShowPage();
    }

    public void hidePage() {
    }

    public void doShowPage() {
    }

    public List<String> getParams() {
        return params;
    }
}
