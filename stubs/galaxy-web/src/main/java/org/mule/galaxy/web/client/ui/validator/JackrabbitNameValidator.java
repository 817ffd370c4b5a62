/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.validator;

import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.Validator;

/**
 * Fails with its message when the value holds a character a JCR (Jackrabbit) item name may not hold:
 * / : [ ] * | or a quote.
 */
public class JackrabbitNameValidator implements Validator {

    private static final String ILLEGAL = "/:[]*|'\"";

    private final String message;

    public JackrabbitNameValidator(String message) {
        this.message = message;
    }

    public String validate(Field<?> field, String value) {
        if (value == null) {
            return null;
        }
        for (int i = 0; i < value.length(); i++) {
            if (ILLEGAL.indexOf(value.charAt(i)) >= 0) {
                return message;
            }
        }
        return null;
    }
}
