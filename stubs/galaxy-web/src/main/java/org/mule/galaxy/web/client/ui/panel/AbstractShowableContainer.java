/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.panel;

import com.extjs.gxt.ui.client.widget.LayoutContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * A page that is a layout container: showPage keeps the parameters and calls doShowPage, which subclasses
 * fill in; reset empties what the page shows.
 */
public abstract class AbstractShowableContainer extends LayoutContainer implements Showable {

    protected List<String> params = new ArrayList<String>();

    public void showPage(List<String> params) {
        this.params = params != null ? params : new ArrayList<String>();
        doShowPage();
    }

    public void hidePage() {
    }

    public void doShowPage() {
    }

    public void reset() {
    }

    public List<String> getParams() {
        return params;
    }
}
