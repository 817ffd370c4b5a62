/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.validator;

import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.Validator;

/**
 * Fails unless the value is an http, https or ftp URL with a host.
 */
public class UrlValidator implements Validator {

    public static final String MESSAGE = "Enter a valid URL, e.g. http://host:8080/path";
    private static final String URL = "(?i)(https?|ftp)://[^\\s/:?#]+(:\\d+)?([/?#]\\S*)?";

    public String validate(Field<?> field, String value) {
        if (value == null || !value.trim().matches(URL)) {
            return MESSAGE;
        }
        return null;
    }
}
