/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.dialog;

import com.google.gwt.user.client.ui.PopupPanel;

/**
 * Shows a popup in the middle of the page over a glass that dims (and blocks) the rest of the page.
 */
public class LightBox {

    private final PopupPanel popup;

    public LightBox(PopupPanel popup) {
        this.popup = popup;
        popup.setGlassEnabled(true);
        popup.setGlassStyleName("lightbox-glass");
        popup.setModal(true);
    }

    public void show() {
        popup.center();
    }

    public void hide() {
        popup.hide();
    }

    public PopupPanel getPopup() {
        return popup;
    }
}
