/*
 * Validates a file name field by running the parent's non-empty check first and then rejecting any
 * value that contains a forward slash.
 */
package org.mule.galaxy.ee.common.util;

import com.extjs.gxt.ui.client.widget.form.Field;

import org.mule.galaxy.web.client.ui.validator.FieldNotEmptyValidator;

public class FileNameValidator extends FieldNotEmptyValidator {

    @Override
    public String validate(Field<?> field, String value) {
        String error = super.validate(field, value);
        if (error != null) {
            return error;
        }
        if (value.contains("/")) {
            return "'/' is not allowed in file names.";
        }
        return null;
    }
}
