package org.mule.galaxy.ee.common.panel;

import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.SimplePanel;

import org.mule.galaxy.ee.common.util.Images;

/**
 * A "loading" image that shows between start() and stop(), while a panel waits for its data.
 */
public class LoadingIndicatorPanel extends SimplePanel {

    public LoadingIndicatorPanel() {
        this("loading-indicator-panel");
    }

    public LoadingIndicatorPanel(String styleName) {
        setStyleName(styleName);
        Image image = new Image(Images.LOADING_INDICATOR);
        image.setTitle("Loading...");
        setWidget(image);
        // Hidden until start(). start and stop only toggle visibility, so repeated calls need no
        // pairing.
        setVisible(false);
    }

    public void start() {
        setVisible(true);
    }

    public void stop() {
        setVisible(false);
    }
}
