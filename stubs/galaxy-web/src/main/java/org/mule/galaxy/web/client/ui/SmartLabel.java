/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui;

import com.google.gwt.user.client.ui.Label;

/**
 * A label for a changing value: it shows any object as text ("" for null) and carries the style
 * "value-changed" while its last value differs from the one before.
 */
public class SmartLabel extends Label {

    private Object value;
    private boolean hasValue;

    public SmartLabel() {
    }

    public void setText(Object newValue) {
        boolean changed = hasValue && (value == null ? newValue != null : !value.equals(newValue));
        value = newValue;
        hasValue = true;
        super.setText(newValue == null ? "" : String.valueOf(newValue));
        if (changed) {
            addStyleName("value-changed");
        } else {
            removeStyleName("value-changed");
        }
    }

    public Object getValue() {
        return value;
    }
}
