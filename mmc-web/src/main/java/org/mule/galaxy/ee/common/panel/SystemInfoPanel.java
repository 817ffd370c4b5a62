/*
 * Administration page that adds nothing to AbstractAdministrationComposite and only passes the
 * administration panel to its constructor.
 */
package org.mule.galaxy.ee.common.panel;

import org.mule.galaxy.web.client.admin.AbstractAdministrationComposite;
import org.mule.galaxy.web.client.admin.AdministrationPanel;

public class SystemInfoPanel extends AbstractAdministrationComposite {


    public SystemInfoPanel(AdministrationPanel administrationPanel) {
        super(administrationPanel);
    }

}
