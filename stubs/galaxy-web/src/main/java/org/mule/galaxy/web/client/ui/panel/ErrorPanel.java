/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.panel;

import com.google.gwt.user.client.ui.Widget;

/**
 * Something that shows messages (errors, notices) to the user.
 */
public interface ErrorPanel {

    void clearErrorMessage();

    void setMessage(Widget message);

    Widget setMessage(String message);

    Widget addMessage(String message);

    void addMessage(Widget message);

    void removeMessage(Widget message);
}
