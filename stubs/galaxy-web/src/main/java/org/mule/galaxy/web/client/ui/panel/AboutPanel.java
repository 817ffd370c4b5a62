/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.panel;

/**
 * The "About" window; subclasses give its text.
 */
public abstract class AboutPanel extends AbstractInfoPanel {

    public AboutPanel() {
        super();
    }

    public AboutPanel(int height) {
        super(height);
    }

    @Override
    public String getHeading() {
        return "About";
    }
}
