/*
 * Form for creating, editing and deleting one Bean, with a fixed Name field plus the fields from
 * one or more BeanFormDefinitions. showPage reads the first parameter: "new" starts a blank item,
 * and any other value is the id of the bean to fetch. Save builds a bean through createBean,
 * copies the id and name onto it and passes it to the subclass's save, while delete passes the
 * stored id to the subclass's delete. Both go back in history on success and send failures to
 * hooks that subclasses can override.
 */
package org.mule.galaxy.ee.common.panel;

import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.garletia.console.client.AlertsConstants;
import com.garletia.console.client.AlertsMessages;
import com.garletia.console.client.alert.AlertModule;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.mule.galaxy.ee.common.dto.Bean;
import org.mule.galaxy.ee.common.ui.Forms;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.rpc.AbstractCallback;

public abstract class BeanForm<T extends Bean> extends AbstractForm {

	/**
	 * Groups the fields for one part of a bean. The fields of all definitions are merged into the
	 * form in order.
	 */
	public interface BeanFormDefinition<T> {
		T createBean();

		void populateFields(T bean);

		AbstractForm.FieldDefinition<?>[] getFormFields();
	}

	private final ErrorPanel errorPanel;
	private final FieldDefinition<String> nameField;
	protected final Button saveButton;
	private final Button deleteButton;
	/**
	 * Set by showPage, and null for a new item, so a saved new bean carries a null id.
	 */
	private String beanId;
	private boolean newItem;
	private static final AlertsConstants alertsConstants = AlertModule
			.getAlertsConstants();

	private static final AlertsMessages alertsMessages = AlertModule
			.getAlertsMessages();

	public BeanForm(ErrorPanel errorPanel) {
		this.errorPanel = errorPanel;

		nameField = Forms.createStringWidget("Name", "FORM_BEAN_NAME_ID");
		saveButton = new Button(alertsConstants.save());
		saveButton.setId("FORM_BEAN_BUTTON_SAVE_ID");
		saveButton.addSelectionListener(new SelectionListener<ButtonEvent>() {
			@Override
			public void componentSelected(ButtonEvent buttonEvent) {
				// Only the id and name are copied here; any other property is left to createBean
				// or save.
				T bean = createBean();
				bean.setId(beanId);
				bean.setName(nameField.getField().getValue());
				save(bean, new AbstractCallback<Void>(getErrorPanel()) {
					public void onCallSuccess(Void result) {
						History.back();
					}

					@Override
					protected void onCallFailure(Throwable caught) {
						onSaveFailure(caught);
					}
				});
			}
		});
		deleteButton = new Button(alertsConstants.delete());
		deleteButton.setId("FORM_BEAN_BUTTON_DELETE_ID");
		deleteButton
				.addSelectionListener(new SelectionListener<ButtonEvent>() {
					@Override
					public void componentSelected(ButtonEvent buttonEvent) {
						delete(beanId, new AbstractCallback<Void>(
								getErrorPanel()) {
							public void onCallSuccess(Void result) {
								History.back();
							}

							@Override
							protected void onCallFailure(Throwable caught) {
								onDeleteFailure(caught);
							}
						});
					}
				});
	}

	public abstract BeanFormDefinition<?>[] getFormDefinition();

	@Override
	protected void addValidationEventListener(
			Listener<? extends BaseEvent> listener) {
		super.addValidationEventListener(listener);
		registerValidationEventListener(nameField.getField(), listener);
	}

	@Override
	public void showPage(List<String> params) {
		// we have to fetch the bean, if info about it is in the parameters
		if (params.size() > 0) {
			String param = params.get(0);
			if (!"new".equals(param)) {
				newItem = false;
				beanId = param;
				fetch(beanId, new AbstractCallback<T>(errorPanel) {
					public void onCallSuccess(T result) {
						// Only the name is filled from the fetched bean; the definition fields are
						// left to the subclass.
						nameField.getField().setValue(result.getName());
					}
				});
			} else {
				beanId = null;
				newItem = true;
			}
		}
		// newItem must be set before this call, because building the form reads getHeading, which
		// picks the add or edit title from it.
		super.showPage(params);
		// Every definition field is reset, disabled and hidden, and save is disabled, so fields
		// stay hidden until enable is called for their definition.
		disableAll();
		nameField.getField().reset();
		// Delete is offered only for an existing item.
		deleteButton.setVisible(!newItem);
	}

	@Override
	protected Button[] getButtons() {
		return new Button[] { saveButton, deleteButton };
	}

	protected ErrorPanel getErrorPanel() {
		return errorPanel;
	}

	@Override
	protected FormPanel createFormPanel() {
		FormPanel formPanel = super.createFormPanel();
		formPanel.add(nameField.getField());
		return formPanel;
	}

	@Override
	protected boolean isInputValid() {
		// The Name field is not part of getFormFields, so it is checked separately here and in
		// addValidationEventListener.
		return super.isInputValid() && !isFieldInvalid(nameField.getField());
	}

	protected void enable(BeanFormDefinition<?> beanFormDefinition) {
		for (FieldDefinition<?> fieldDefinition : beanFormDefinition
				.getFormFields()) {
			enableField(fieldDefinition.getField());
		}
	}

	protected void disableAll() {
		for (BeanFormDefinition<?> beanFormDefinition : getFormDefinition()) {
			for (FieldDefinition<?> fieldDefinition : beanFormDefinition
					.getFormFields()) {
				Field<?> field = fieldDefinition.getField();
				field.reset();
				disableField(field);
			}
		}
		saveButton.disable();
	}

	@Override
	protected FieldDefinition<?>[] getFormFields() {
		// Rebuilt on each call by joining every definition's fields. For example, definitions with
		// 2 and 3 fields give a 5-element array in definition order.
		Collection<FieldDefinition<?>> fields = new LinkedList<FieldDefinition<?>>();
		for (BeanFormDefinition<?> beanFormDefinition : getFormDefinition()) {
			fields.addAll(Arrays.asList(beanFormDefinition.getFormFields()));
		}
		return fields.toArray(new FieldDefinition<?>[fields.size()]);
	}

	@Override
	protected String getHeading() {
		return newItem ? alertsMessages.add(getBeanTypeLabel()) : alertsMessages
				.edit(getBeanTypeLabel());
	}

	protected abstract String getBeanTypeLabel();

	protected abstract T createBean();

	protected abstract void fetch(String beanId, AsyncCallback<T> callback);

	protected abstract void save(T bean, AsyncCallback<Void> callback);

	protected void onSaveFailure(Throwable caught) {
	}

	protected abstract void delete(String beanId, AsyncCallback<Void> callback);

	protected void onDeleteFailure(Throwable caught) {
	}

}
