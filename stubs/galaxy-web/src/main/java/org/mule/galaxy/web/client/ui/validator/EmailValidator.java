/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.validator;

import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.Validator;

/**
 * Fails unless each comma-separated value is an e-mail address (name@domain.tld); empty passes.
 */
public class EmailValidator implements Validator {

    public static final String MESSAGE = "Enter a valid e-mail address.";
    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s.]+";

    public String validate(Field<?> field, String value) {
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        for (String address : value.split(",")) {
            if (!address.trim().matches(EMAIL)) {
                return MESSAGE;
            }
        }
        return null;
    }
}
