/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.panel;

import java.util.List;

/**
 * A page that is told when it is shown (with the parameters of its history token) and hidden.
 */
public interface Showable {

    void showPage(List<String> params);

    void hidePage();
}
