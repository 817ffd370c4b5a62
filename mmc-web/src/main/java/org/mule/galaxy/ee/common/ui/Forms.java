/*
 * Static factories that build GXT form fields and wrap them in FieldDefinition objects for the
 * forms that use them. Each factory creates the widget, sets its label, makes most fields
 * required, attaches a validator or property editor, and hooks key-up re-validation through
 * registerValidationBehaviour. Overloads taking a debugId also set it as the component id. The
 * long and password variants build on the plain string factory and then change the width or mask
 * the input. The class holds no state, so calls can come in any order.
 */
package org.mule.galaxy.ee.common.ui;

import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.DateField;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.NumberPropertyEditor;
import com.extjs.gxt.ui.client.widget.form.SimpleComboBox;
import com.extjs.gxt.ui.client.widget.form.SimpleComboValue;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.extjs.gxt.ui.client.widget.form.TextField;

import java.util.Date;
import java.util.List;

import org.mule.galaxy.ee.common.panel.AbstractForm.FieldDefinition;
import org.mule.galaxy.web.client.ui.validator.DigitsOnlyValidator;
import org.mule.galaxy.web.client.ui.validator.EmailValidator;
import org.mule.galaxy.web.client.ui.validator.FieldNotEmptyValidator;
import org.mule.galaxy.web.client.ui.validator.NotValidator;
import org.mule.galaxy.web.client.ui.validator.RegexValidator;

public final class Forms {

    private static final int DEFAULT_WIDGET_WIDTH = 210;

    /**
     * Width in pixels for long text fields and text areas: 315 against the 210 default, half as
     * wide again.
     */
    private static final int DEFAULT_LONG_WIDGET_WIDTH = 315;

    private Forms() {
        // utility class
    }

    /**
     * Validation runs on key-up, after the character is already in the field, so error marks
     * update as the user types. Each call adds another listener, so calling this twice on one
     * field validates twice per key.
     */
    public static void registerValidationBehaviour(final Field<?> field) {
        // re-validate the field on every key stroke
        field.addKeyListener(new KeyListener() {
            @Override
            public void componentKeyUp(ComponentEvent event) {
                field.validate();
            }
        });
    }

    /**
     * Required single-line text field that also runs FieldNotEmptyValidator; the returned
     * definition keeps its default width.
     */
    public static FieldDefinition<String> createStringWidget(String title) {
        TextField<String> fieldTextField = new TextField<String>();
        fieldTextField.setAllowBlank(false);
        fieldTextField.setValidator(new FieldNotEmptyValidator());
        fieldTextField.setFieldLabel(title);
        registerValidationBehaviour(fieldTextField);
        return new FieldDefinition<String>(fieldTextField);
    }

    /**
     * Built like the string field, but validated with EmailValidator and with debugId set as the
     * component id.
     */
    public static FieldDefinition<String> createEmailAddressWidget(String title, String debugId) {
        TextField<String> fieldTextField = new TextField<String>();
        fieldTextField.setId(debugId);
        fieldTextField.setAllowBlank(false);
        fieldTextField.setValidator(new EmailValidator());
        fieldTextField.setFieldLabel(title);
        registerValidationBehaviour(fieldTextField);
        return new FieldDefinition<String>(fieldTextField);
    }

    /**
     * Identical to createStringWidget(String) apart from assigning debugId as the component id.
     */
    public static FieldDefinition<String> createStringWidget(String title, String debugId) {
        TextField<String> fieldTextField = new TextField<String>();
        fieldTextField.setId(debugId);
        fieldTextField.setAllowBlank(false);
        fieldTextField.setValidator(new FieldNotEmptyValidator());
        fieldTextField.setFieldLabel(title);
        registerValidationBehaviour(fieldTextField);
        return new FieldDefinition<String>(fieldTextField);
    }

    /**
     * Reuses the plain string factory and only raises the preferred width to 315, so validation
     * and key-up behaviour stay the same.
     */
    public static FieldDefinition<String> createLongStringWidget(String title) {
        FieldDefinition<String> def = createStringWidget(title);
        def.setPreferredWidth(DEFAULT_LONG_WIDGET_WIDTH);
        return def;
    }
    
    public static FieldDefinition<String> createLongStringWidget(String title, String debugId) {
        FieldDefinition<String> def = createStringWidget(title, debugId);
        def.setPreferredWidth(DEFAULT_LONG_WIDGET_WIDTH);
        return def;
    }

    /**
     * Multi-line required field; the width is set on the TextArea itself and also passed to the
     * FieldDefinition, with -1 as the last argument.
     */
    public static FieldDefinition<String> createTextWidget(String title) {
        TextArea field = new TextArea();
        field.setAllowBlank(false);
        field.setValidator(new FieldNotEmptyValidator());
        field.setFieldLabel(title);
        field.setWidth(DEFAULT_LONG_WIDGET_WIDTH);
        registerValidationBehaviour(field);
        return new FieldDefinition<String>(field, DEFAULT_LONG_WIDGET_WIDTH, -1);
    }

    public static FieldDefinition<String> createTextWidget(String title, String debugId) {
        TextArea field = new TextArea();
        field.setId(debugId);
        field.setAllowBlank(false);
        field.setValidator(new FieldNotEmptyValidator());
        field.setFieldLabel(title);
        field.setWidth(DEFAULT_LONG_WIDGET_WIDTH);
        registerValidationBehaviour(field);
        return new FieldDefinition<String>(field, DEFAULT_LONG_WIDGET_WIDTH, -1);
    }

    /**
     * The cast relies on createStringWidget building a TextField. Masking the input with
     * setPassword keeps the required check and validator in place.
     */
    public static FieldDefinition<String> createStringPasswordWidget(String title) {
        FieldDefinition<String> createStringWidget = createStringWidget(title);
        ((TextField) createStringWidget.getField()).setPassword(true);
        return createStringWidget;
    }

    public static FieldDefinition<String> createStringPasswordWidget(String title, String debugId) {
        FieldDefinition<String> createStringWidget = createStringWidget(title, debugId);
        ((TextField) createStringWidget.getField()).setPassword(true);
        return createStringWidget;
    }

    /**
     * Required numeric field: DigitsOnlyValidator checks the typed text, and NumberPropertyEditor
     * converts it to and from a Number, so the field's value is a Number rather than a string.
     */
    public static FieldDefinition<Number> createNumberWidget(String title) {
        TextField<Number> numberBox = new TextField<Number>();
        numberBox.setAllowBlank(false);
        numberBox.setValidator(new DigitsOnlyValidator());
        numberBox.setPropertyEditor(new NumberPropertyEditor());
        numberBox.setFieldLabel(title);
        registerValidationBehaviour(numberBox);
        return new FieldDefinition<Number>(numberBox);
    }

    public static FieldDefinition<Number> createNumberWidget(String title, String debugId) {
        TextField<Number> numberBox = new TextField<Number>();
        numberBox.setId(debugId);
        numberBox.setAllowBlank(false);
        numberBox.setValidator(new DigitsOnlyValidator());
        numberBox.setPropertyEditor(new NumberPropertyEditor());
        numberBox.setFieldLabel(title);

        registerValidationBehaviour(numberBox);
        return new FieldDefinition<Number>(numberBox);
    }

    /**
     * Check box with an empty box label, so only the field label shows the title; unlike the text
     * factories it is not made required.
     */
    public static FieldDefinition<Boolean> createBooleanWidget(String title) {
        CheckBox checkBox = new CheckBox();
        checkBox.setFieldLabel(title);
        checkBox.setBoxLabel("");
        registerValidationBehaviour(checkBox);

        return new FieldDefinition<Boolean>(checkBox);
    }

    public static FieldDefinition<Boolean> createBooleanWidget(String title, String debugId) {
        CheckBox checkBox = new CheckBox();
        checkBox.setId(debugId);
        checkBox.setFieldLabel(title);
        checkBox.setBoxLabel("");
        registerValidationBehaviour(checkBox);
        
        return new FieldDefinition<Boolean>(checkBox);
    }

    /**
     * Required date field; it has no explicit validator, only the blank check.
     */
    public static FieldDefinition<Date> createDateWidget(String title) {
        DateField dateField = new DateField();
        dateField.setAllowBlank(false);
        dateField.setFieldLabel(title);
        registerValidationBehaviour(dateField);
        return new FieldDefinition<Date>(dateField);
    }

    /**
     * Required duration field whose text is checked by a NotValidator around a RegexValidator; the
     * message asks for a number followed by ms or s.
     */
    public static FieldDefinition<String> createDurationWidget(String title) {
        TextField<String> intervalTextField = new TextField<String>();
        intervalTextField.setAllowBlank(false);
        intervalTextField.setValidator(new NotValidator(new RegexValidator(
                "\\d+[ \t]*[s?]|\\d+[ \t]*(ms)?", "Enter a number followed by 'ms' or 's'")));

        intervalTextField.setFieldLabel(title);
        registerValidationBehaviour(intervalTextField);

        return new FieldDefinition<String>(intervalTextField);
    }

    /**
     * Drop-down over the given values; TriggerAction.ALL makes the trigger list every value
     * instead of filtering by the typed text.
     */
    public static FieldDefinition<SimpleComboValue<String>> createMultiValuedWidget(
            String title, List<String> values, boolean allowFreeEntries) {
        SimpleComboBox<String> interval = new SimpleComboBox<String>();
        interval.add(values);

        interval.setTriggerAction(ComboBox.TriggerAction.ALL);
        // With free entries the user may type any non-blank text; otherwise forceSelection and a
        // non-editable box limit the value to one of the listed items.
        if (allowFreeEntries) {
            interval.setAllowBlank(false);
            interval.setEditable(true);
        } else {
            interval.setForceSelection(true);
            interval.setEditable(false);
        }

        registerValidationBehaviour(interval);

        return new FieldDefinition<SimpleComboValue<String>>(interval);
    }
}
