/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.validator;

import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.Validator;

/**
 * Fails with its message when the whole value matches the regular expression (a forbidden form);
 * wrap it in a {@link NotValidator} to require the form instead.
 */
public class RegexValidator implements Validator {

    private final String regex;
    private final String message;

    public RegexValidator(String regex, String message) {
        this.regex = regex;
        this.message = message;
    }

    public String validate(Field<?> field, String value) {
        if (value != null && value.matches(regex)) {
            return message;
        }
        return null;
    }

    public String getMessage() {
        return message;
    }
}
