/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.validator;

import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.Validator;

/**
 * The opposite of another validator: fails where it passes, passes where it fails. The failure message is the
 * given one, else the wrapped regex validator's message.
 */
public class NotValidator implements Validator {

    public static final String MESSAGE = "Invalid value.";

    private final Validator validator;
    private final String message;

    public NotValidator(Validator validator) {
        this(validator, validator instanceof RegexValidator ? ((RegexValidator) validator).getMessage() : MESSAGE);
    }

    public NotValidator(Validator validator, String message) {
        this.validator = validator;
        this.message = message;
    }

    public String validate(Field<?> field, String value) {
        return validator.validate(field, value) == null ? message : null;
    }
}
