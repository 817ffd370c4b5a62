/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.ui.Image;

/**
 * An image that goes to a history token when clicked.
 */
public class ClickableImage extends Image {

    private final String token;

    public ClickableImage(String url, final String token) {
        super(url);
        this.token = token;
        addStyleName("hand");
        addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                History.newItem(token);
            }
        });
    }

    public String getToken() {
        return token;
    }
}
