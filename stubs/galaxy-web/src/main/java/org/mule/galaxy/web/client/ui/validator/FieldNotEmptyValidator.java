/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.validator;

import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.Validator;

/**
 * Fails when the value is empty or only blanks.
 */
public class FieldNotEmptyValidator implements Validator {

    public static final String MESSAGE = "This field is required.";

    public String validate(Field<?> field, String value) {
        if (value == null || value.trim().length() == 0) {
            return MESSAGE;
        }
        return null;
    }
}
