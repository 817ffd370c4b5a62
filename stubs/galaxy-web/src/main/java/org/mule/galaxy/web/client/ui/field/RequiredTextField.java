/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.field;

import com.extjs.gxt.ui.client.widget.form.TextField;

/**
 * A text field that must not be left blank.
 */
public class RequiredTextField<D> extends TextField<D> {

    public RequiredTextField() {
        setAllowBlank(false);
    }
}
