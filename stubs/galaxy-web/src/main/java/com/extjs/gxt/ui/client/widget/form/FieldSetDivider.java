/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package com.extjs.gxt.ui.client.widget.form;

/**
 * A field set drawn as a section divider: its heading over a rule, without the box around its fields.
 */
public class FieldSetDivider extends FieldSet {

    public FieldSetDivider() {
        addStyleName("x-fieldset-divider");
    }
}
