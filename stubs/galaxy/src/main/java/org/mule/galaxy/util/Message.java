/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** A message looked up by key in a resource bundle, formatted with its parameters. */
public class Message {
    private final String key;
    private final ResourceBundle bundle;
    private final Object[] params;

    public Message(String key, ResourceBundle bundle, Object... params) {
        this.key = key;
        this.bundle = bundle;
        this.params = params;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        String pattern = key;
        if (bundle != null) {
            try {
                pattern = bundle.getString(key);
            } catch (MissingResourceException e) {
                pattern = key;
            }
        }
        return params == null || params.length == 0 ? pattern : MessageFormat.format(pattern, params);
    }
}
