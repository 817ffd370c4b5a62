/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.validator;

import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.Validator;

/**
 * Runs validators in order; the first failure's message is the result.
 */
public class ComposedValidator implements Validator {

    private final Validator[] validators;

    public ComposedValidator(Validator... validators) {
        this.validators = validators;
    }

    public String validate(Field<?> field, String value) {
        for (Validator v : validators) {
            String message = v.validate(field, value);
            if (message != null) {
                return message;
            }
        }
        return null;
    }
}
