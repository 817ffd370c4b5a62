/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.admin;

import org.mule.galaxy.web.client.ui.panel.AbstractFlowComposite;

/**
 * A page of the administration tab; its messages go to the administration panel.
 */
public abstract class AbstractAdministrationComposite extends AbstractFlowComposite {

    protected final AdministrationPanel adminPanel;

    public AbstractAdministrationComposite(AdministrationPanel adminPanel) {
        this.adminPanel = adminPanel;
    }

    public AdministrationPanel getAdministrationPanel() {
        return adminPanel;
    }
}
