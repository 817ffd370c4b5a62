/*
 * Base for form pages that build a FormPanel from a heading, field definitions and buttons
 * supplied by the subclass, then add a cancel button that shows a notice and goes back in history.
 * The form is built on each showPage call, after the superclass's showPage. The validation helpers
 * let only enabled fields fail. Listeners can be attached to the Valid, KeyUp and SelectionChange
 * events of every field, so a subclass can recheck input as the user types or selects.
 */
package org.mule.galaxy.ee.common.panel;

import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.Info;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.button.ButtonBar;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.layout.FormData;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.History;
import com.garletia.console.client.AdministrationConstants;

import java.util.List;

import org.mule.galaxy.web.client.ui.panel.AbstractFlowComposite;

public abstract class AbstractForm extends AbstractFlowComposite {
	private static final AdministrationConstants administrationMessages = GWT
			.create(AdministrationConstants.class);

	/**
	 * Pairs a field with the width and height passed to its FormData when the form is built. When
	 * no size is given, -1 is used for both.
	 */
	public static class FieldDefinition<T> {

		private final Field<T> field;
		private int preferredWidth;
		public static final int DEFAULT_PREFERRED_WIDTH = -1;
		private int preferredHeight;
		public static final int DEFAULT_PREFERRED_HEIGHT = -1;

		public FieldDefinition(Field<T> field) {
			this(field, DEFAULT_PREFERRED_WIDTH, DEFAULT_PREFERRED_HEIGHT);
		}

		public FieldDefinition(Field<T> field, int preferredWidth,
				int preferredHeight) {
			this.field = field;
			this.preferredWidth = preferredWidth;
			this.preferredHeight = preferredHeight;
		}

		public Field<T> getField() {
			return field;
		}

		public int getPreferredWidth() {
			return preferredWidth;
		}

		public void setPreferredWidth(int preferredWidth) {
			this.preferredWidth = preferredWidth;
		}

		public int getPreferredHeight() {
			return preferredHeight;
		}

		public void setPreferredHeight(int preferredHeight) {
			this.preferredHeight = preferredHeight;
		}

	}

	protected abstract String getHeading();

	protected abstract FieldDefinition<?>[] getFormFields();

	protected abstract Button[] getButtons();

	/**
	 * This method checks if all enabled form fields meet their validation
	 * requirements.
	 * 
	 * @return true if no enabled field is invalid
	 */
	protected boolean isInputValid() {
		// getFormFields is called afresh here, so the result follows whatever the subclass returns
		// now. A field hidden by disableField is also disabled, so it never counts as invalid.
		for (FieldDefinition<?> fieldDefinition : getFormFields()) {
			if (isFieldInvalid(fieldDefinition.getField())) {
				return false;
			}
		}
		return true;
	}

	protected boolean isFieldInvalid(Field<?> field) {
		return field.isEnabled() && !field.isValid(false);
	}

	protected void addValidationEventListener(
			Listener<? extends BaseEvent> listener) {
		for (FieldDefinition<?> fieldDefinition : getFormFields()) {
			registerValidationEventListener(fieldDefinition.getField(),
					listener);
		}
	}

	protected void registerValidationEventListener(Field<?> field,
			Listener<? extends BaseEvent> listener) {
		// Three events are hooked so the listener fires on validation, on typing and on selection
		// changes, which covers both text fields and choice fields.
		field.addListener(Events.Valid, listener);
		field.addListener(Events.KeyUp, listener);
		field.addListener(Events.SelectionChange, listener);
	}

	protected FormPanel createFormPanel() {
		FormPanel formPanel = new FormPanel();
		FormLayout layout = new FormLayout();
		layout.setLabelAlign(FormPanel.LabelAlign.LEFT);
		formPanel.setLayout(layout);
		formPanel.setHeadingHtml(getHeading());
		formPanel.addStyleName("x-panel-container-full");
		formPanel.setBodyStyleName("padded-panel");
		return formPanel;
	}

	/**
	 * Fields are added in array order and the button bar is added last, so the buttons sit below
	 * the fields.
	 */
	protected FormPanel createForm() {
		FormPanel formPanel = createFormPanel();
		for (AbstractForm.FieldDefinition<?> fieldDefinition : getFormFields()) {
			formPanel.add(
					fieldDefinition.getField(),
					new FormData(fieldDefinition.getPreferredWidth(),
							fieldDefinition.getPreferredHeight()));
		}
		formPanel.add(createButtonBar());
		return formPanel;
	}

	protected ButtonBar createButtonBar() {
		ButtonBar buttonBar = new ButtonBar();
		for (Button button : getButtons()) {
			buttonBar.add(button);
		}
		// The cancel button is added after the subclass buttons. It does not reset any field; it
		// only shows a notice and goes back in history.
		Button cancelButton = new Button(administrationMessages.cancel());
		cancelButton.setId("FORM_BUTTON_CANCEL_ID");
		cancelButton.addSelectionListener(new SelectionListener<ButtonEvent>() {
			@Override
			public void componentSelected(ButtonEvent be) {
				Info.display(administrationMessages.info(),
						administrationMessages.actionCanceled());
				History.back();
			}

		});
		buttonBar.add(cancelButton);
		return buttonBar;
	}

	/**
	 * Enabling a field also shows it and disabling also hides it, so a hidden field is both
	 * skipped by validation and invisible.
	 */
	protected void enableField(Field<?> field) {
		field.enable();
		field.show();
	}

	protected void disableField(Field<?> field) {
		field.disable();
		field.hide();
	}

	@Override
	public void showPage(List<String> params) {
		super.showPage(params);
		panel.add(createForm());

	}

}
