/*
 * Abstract base popup, built on the error-handling popup, whose constructor hands its vertical
 * string and button to a private init step.
 */
package org.mule.galaxy.ee.common.ui;

import com.extjs.gxt.ui.client.widget.button.Button;

import org.mule.galaxy.web.client.ui.AbstractErrorHandlingPopup;

public abstract class AbstractRegistrationPopup extends AbstractErrorHandlingPopup {

    public AbstractRegistrationPopup(String vertical, Button button) {
        init(vertical, button);
    }
    
    private void init(String vertical, Button button) {
    }
}
