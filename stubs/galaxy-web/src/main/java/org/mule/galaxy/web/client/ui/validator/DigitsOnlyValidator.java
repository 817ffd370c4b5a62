/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.validator;

import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.Validator;

/**
 * Fails when the value holds anything but the digits 0-9 (an empty value passes).
 */
public class DigitsOnlyValidator implements Validator {

    public static final String MESSAGE = "Only digits are allowed.";

    public String validate(Field<?> field, String value) {
        if (value == null) {
            return null;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < '0' || c > '9') {
                return MESSAGE;
            }
        }
        return null;
    }
}
