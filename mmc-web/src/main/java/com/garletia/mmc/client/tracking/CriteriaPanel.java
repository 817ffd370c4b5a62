/*
 * Builds a vertical query editor with a match-type row on top and one or more criterion rows below
 * it. Each row picks an attribute, then an operator, then a value field if the operator is binary.
 * Every combo box loads its options through a remote call made after an XSRF token has been
 * fetched and set on the tracking service. Valid/Invalid events from fields, and the adding or
 * removing of rows, feed fireValidationIfMet and onInvalidation on the supplied
 * ValidationListener. Container Add/Remove listeners keep the match-type combo and the add/remove
 * buttons in step with the row count, and getQuery splits the rows' criteria into transaction and
 * event lists.
 */
package com.garletia.mmc.client.tracking;

import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.EventType;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.util.IconHelper;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Label;
import com.extjs.gxt.ui.client.widget.VerticalPanel;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.SimpleComboBox;
import com.extjs.gxt.ui.client.widget.form.SimpleComboValue;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.form.Validator;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.garletia.console.XSRFUtils;
import com.garletia.mmc.Attribute;
import com.garletia.mmc.Criterion;
import com.garletia.mmc.Operator;
import com.garletia.mmc.Query;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.mule.galaxy.ee.common.ui.Forms;
import org.mule.galaxy.ee.common.ui.GenericComboBox;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class CriteriaPanel
    extends VerticalPanel
{

    /**
     * Receives the panel's overall validity; onValidation passes the panel itself so the receiver
     * can read getQuery, getMatchType or getPageSize from it.
     */
    public interface ValidationListener
    {

        public void onValidation(CriteriaPanel criteriaPanel);

        public void onInvalidation();

    }

    /**
     * Top row whose children are, in order, the match label, rule label, page-size label,
     * page-size field and transactions label; in plural mode the match-type combo is inserted
     * between the first two.
     */
    private static class MatchTypePanel
        extends HorizontalPanel
    {

        private final TrackingModule module;
        private final SimpleComboBox<String> matchTypeComboBox;
        private final Label ruleLabel = new Label();
        private final TextField<Number> pageSizeField = new TextField<Number>();

        public MatchTypePanel(final TrackingModule module, Listener<BaseEvent> listener) {
            this.module = module;
            // Options come from the module's service listMatchTypes, called only after XSRFUtils
            // supplies a token that is set on the service.
            this.matchTypeComboBox = new GenericComboBox<String>() {

                @Override
                protected void fetch(final AsyncCallback<List<String>> callback) {
                    XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {

                        @Override
                        public void onSuccess(XsrfToken xsrfToken) {
                            RemoteTrackingServiceAsync trackingService = module.getService();
                            ((HasRpcToken) trackingService).setRpcToken(xsrfToken);
                            trackingService.listMatchTypes(callback);
                        }

                    });
                }

            };
            matchTypeComboBox.setWidth(50);
            // The validator ignores its value argument and parses the field's raw text through
            // getPageSize: "0" or "1001" gets the range message, "abc" gets the numeric message,
            // and "50" passes.
            this.pageSizeField.setValidator(new Validator() {

                @Override
                public String validate(Field<?> field, String value) {
                    try {
                        int integer = getPageSize();
                        if ((integer < 1) || (integer > 1000)) {
                            return module.getConstants().mustBeBetween1and1000();
                        }
                        return null;
                    } catch (NumberFormatException e) {
                        return module.getConstants().mustBeANumericalValue();
                    }
                }

            });
            // Each Valid/Invalid event goes to the listener passed in, which CriteriaPanel
            // supplies as its shared criterionValidationListener.
            this.pageSizeField.setAllowBlank(false);
            this.pageSizeField.setAutoValidate(true);
            this.pageSizeField.setWidth(40);
            this.pageSizeField.setValue(50);
            this.pageSizeField.addListener(Events.Valid, listener);
            this.pageSizeField.addListener(Events.Invalid, listener);
            add(new Label(this.module.getConstants().criterionMatchLabel()));
            add(this.ruleLabel);
            add(new Label(this.module.getConstants().criterionPageSizeLabel()));
            add(this.pageSizeField);
            add(new Label(this.module.getConstants().criterionTransactionsLabel()));
            setSpacing(5);
            // Starts in singular mode, with no match-type combo and the singular rule text.
            switchCardinality(false);
        }

        public final String getMatchType() {
            return (String) this.matchTypeComboBox.getSimpleValue();
        }

        /**
         * Integer.valueOf throws NumberFormatException on blank or non-numeric text; the validator
         * above depends on that to return its numeric message.
         */
        public final Integer getPageSize() {
            return Integer.valueOf(this.pageSizeField.getRawValue());
        }

        public final void switchCardinality(boolean plural) {
            if (plural) {
                insert(this.matchTypeComboBox, 1);
                this.ruleLabel.setHtml(this.module.getConstants().criterionMathTypePluralLabel());
            } else {
                // The combo is removed only if it is currently a child, so switching to singular
                // on a panel that was never plural does nothing harmful.
                if (getItems().contains(this.matchTypeComboBox)) {
                    remove(this.matchTypeComboBox);
                }
                this.ruleLabel.setHtml(this.module.getConstants().criteriaMathTypeSingularLabel());
            }
        }

    }

    /**
     * One criterion row; as an inner class it uses the enclosing panel's service, errorPanel and
     * validationListener.
     */
    private class CriterionPanel
        extends HorizontalPanel
    {

        private final GenericComboBox<Attribute> attributeComboBox;
        private final GenericComboBox<Operator> operatorComboBox;
        private Field<? extends Serializable> valueField;
        private final Button addButton = new Button();
        private final Button deleteButton = new Button();

        @SuppressWarnings("unchecked")
        public CriterionPanel(final Listener<BaseEvent> listener) {
            // A new row has no selections yet, so the whole panel is reported invalid as soon as a
            // row is created.
            CriteriaPanel.this.validationListener.onInvalidation();
            // Attribute options take two chained remote calls, each with a fresh XSRF token: event
            // attributes first, then transaction attributes. A failure at either step shows the
            // message on the error panel and fails the combo's callback.
            this.attributeComboBox = new GenericComboBox<Attribute>() {

                @Override
                protected void fetch(final AsyncCallback<List<Attribute>> callback) {
                    XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {

                        @Override
                        public void onSuccess(XsrfToken xsrfToken) {
                            ((HasRpcToken) CriteriaPanel.this.service).setRpcToken(xsrfToken);
                            CriteriaPanel.this.service.listEventAttributes(new AbstractCallback<List<Attribute>>(CriteriaPanel.this.errorPanel) {

                                @Override
                                public void onCallSuccess(final List<Attribute> attributes) {
                                    XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {

                                        @Override
                                        public void onSuccess(XsrfToken xsrfToken) {
                                            ((HasRpcToken) CriteriaPanel.this.service).setRpcToken(xsrfToken);
                                            CriteriaPanel.this.service.listTransactionAttributes(new AbstractCallback<List<Attribute>>(CriteriaPanel.this.errorPanel) {

                                                @Override
                                                public void onCallSuccess(List<Attribute> transactionAttributes) {
                                                    // Transaction attributes come first in the combined
                                                    // list, followed by the event attributes fetched in
                                                    // the first call.
                                                    List<Attribute> allAttributes = new LinkedList<Attribute>(transactionAttributes);
                                                    allAttributes.addAll(attributes);
                                                    callback.onSuccess(allAttributes);
                                                }

                                                @Override
                                                public void onCallFailure(Throwable caught) {
                                                    setErrorMessage(createErrorMessageFromException(caught));
                                                    callback.onFailure(caught);
                                                }

                                            });
                                        }

                                    });
                                }

                                @Override
                                public void onCallFailure(Throwable caught) {
                                    setErrorMessage(createErrorMessageFromException(caught));
                                    callback.onFailure(caught);
                                }

                            });
                        }

                    });
                }

            };
            this.attributeComboBox.setWidth(180);
            // A new attribute invalidates the operator and value: the operator selection and store
            // are cleared and the value text is blanked. A cleared attribute disables the operator
            // box and reports invalid; otherwise the operators are reloaded for the new attribute.
            this.attributeComboBox.addSelectionChangedListener(new SelectionChangedListener<SimpleComboValue<Attribute>>() {

                @SuppressWarnings("unchecked")
                @Override
                public void selectionChanged(SelectionChangedEvent<SimpleComboValue<Attribute>> event) {
                    GenericComboBox<?> comboBox = CriterionPanel.this.operatorComboBox;
                    comboBox.clear();
                    comboBox.getStore().removeAll();
                    if (CriterionPanel.this.valueField != null) {
                        CriterionPanel.this.valueField.setRawValue("");
                    }
                    if (event.getSelectedItem() == null) {
                        comboBox.disable();
                        CriteriaPanel.this.validationListener.onInvalidation();
                    } else {
                        comboBox.enable();
                        comboBox.reload();
                    }
                }

            });
            // The operator box stays disabled until an attribute is chosen, so fetch can read the
            // attribute selection without finding it empty.
            this.operatorComboBox = new GenericComboBox<Operator>(false) {

                @Override
                protected void fetch(final AsyncCallback<List<Operator>> callback) {
                    XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {

                        @Override
                        public void onSuccess(XsrfToken xsrfToken) {
                            ((HasRpcToken) CriteriaPanel.this.service).setRpcToken(xsrfToken);
                            CriteriaPanel.this.service.listOperators((Attribute) CriterionPanel.this.attributeComboBox.getValue().getValue(), callback);
                        }

                    });
                }

            };
            this.operatorComboBox.disable();
            // The value field depends on both the attribute type and the operator's arity, so it
            // is rebuilt on every operator change.
            this.operatorComboBox.addSelectionChangedListener(new SelectionChangedListener<SimpleComboValue<Operator>>() {

                @Override
                public void selectionChanged(SelectionChangedEvent<SimpleComboValue<Operator>> event) {
                    if (event.getSelectedItem() == null) {
                        CriteriaPanel.this.validationListener.onInvalidation();
                        return;
                    }
                    // The old text is read before the old field is removed, so switching between
                    // two binary operators carries over what the user typed.
                    String previousValue = getPreviousValue();
                    if (CriterionPanel.this.getItems().contains(CriterionPanel.this.valueField)) {
                        CriterionPanel.this.remove(CriterionPanel.this.valueField);
                    }
                    Field<? extends Serializable> field = createValueField((Attribute) CriterionPanel.this.attributeComboBox.getValue().getValue(), (Operator) CriterionPanel.this.operatorComboBox
                        .getValue().getValue());
                    // A null field means a unary operator: attribute plus operator make the row
                    // complete, so the whole panel is checked again.
                    if (field != null) {
                        CriterionPanel.this.valueField = field;
                        CriterionPanel.this.valueField.addListener(Events.Valid, listener);
                        CriterionPanel.this.valueField.addListener(Events.Invalid, listener);
                        // place the value field between the spacers that follow the operator box
                        CriterionPanel.this.insert(CriterionPanel.this.valueField, 5);
                        CriterionPanel.this.layout(true);
                        // Validating the restored text fires Valid or Invalid to the shared
                        // listener; with no earlier text the new empty field cannot be valid yet.
                        if (previousValue != null) {
                            CriterionPanel.this.valueField.setRawValue(previousValue);
                            CriterionPanel.this.valueField.validate();
                        } else {
                            CriteriaPanel.this.validationListener.onInvalidation();
                        }
                    } else {
                        CriterionPanel.this.valueField = null;
                        CriterionPanel.this.layout(true);
                        CriteriaPanel.this.fireValidationIfMet();
                    }
                }

            });
            // The order of the children is fixed: the value-field insert at index 5 relies on
            // spacers at indexes 4 and 5 directly after the operator box at index 3.
            add(WidgetHelper.newSpacer("5px"));
            add(this.attributeComboBox);
            add(WidgetHelper.newSpacer("5px"));
            add(this.operatorComboBox);
            add(WidgetHelper.newSpacer("5px"));
            add(WidgetHelper.newSpacer("5px"));
            add(WidgetHelper.newSpacer("15px"));
            this.addButton.addSelectionListener(new SelectionListener<ButtonEvent>() {

                @Override
                public void componentSelected(ButtonEvent ce) {
                    // The new row goes to the end of the outer panel, which fires its Add
                    // listener; that listener moves the add button and switches to plural mode.
                    CriteriaPanel.this.add(new CriterionPanel(listener));
                    CriteriaPanel.this.layout();
                }

            });
            this.addButton.setIcon(IconHelper.create("images/add.gif"));
            this.deleteButton.addSelectionListener(new SelectionListener<ButtonEvent>() {

                @Override
                public void componentSelected(ButtonEvent ce) {
                    // Removal fires the outer Remove listener, which updates the buttons; validity
                    // is then checked again because the remaining rows may now all be valid.
                    CriteriaPanel.this.remove(CriterionPanel.this);
                    CriteriaPanel.this.layout();
                    CriteriaPanel.this.fireValidationIfMet();
                }

            });
            this.deleteButton.setIcon(IconHelper.create("images/delete_config.gif"));
            add(this.deleteButton);
            add(this.addButton);
            setSpacing(2);
        }

        protected final String getPreviousValue() {
            if (getItems().contains(this.valueField)) {
                return (String) this.valueField.getRawValue();
            }
            return null;
        }

        @SuppressWarnings("unchecked")
        protected Field<? extends Serializable> createValueField(Attribute attribute, Operator operator) {
            switch (operator.getArity()) {
                case UNARY:
                    return null;
                case BINARY: {
                    String fieldLabel = "value";
                    Field<? extends Serializable> field;
                    switch (attribute.getType()) {
                        case STRING:
                            if (!attribute.getSamples().isEmpty()) {
                                field = Forms.createMultiValuedWidget(fieldLabel, attribute.getSamples(), true).getField();
                            } else {
                                field = Forms.createStringWidget(fieldLabel).getField();
                            }

                            return field;

                        case ENUM:
                            field = Forms.createMultiValuedWidget(fieldLabel, attribute.getSamples(), false).getField();
                            return field;

                        case DURATION:
                            field = Forms.createDurationWidget(fieldLabel).getField();
                            return field;

                        case NUMBER:
                            field = Forms.createNumberWidget(fieldLabel).getField();
                            return field;

                        case DATE:
                            field = Forms.createDateWidget(fieldLabel).getField();
                            return field;

                        default:
                            field = Forms.createStringWidget(fieldLabel).getField();
                            return field;

                    }
                }
            }

            // Reached only by an arity that neither case handles; it yields no field, just as
            // UNARY does.
            return null;
        }

        protected final void setAddButtonVisible(boolean enabled) {
            this.addButton.setVisible(enabled);
        }

        protected final void setRemoveButtonVisible(boolean enabled) {
            this.deleteButton.setVisible(enabled);
        }

        /**
         * With no field, as for unary operators, the criterion's value is null; otherwise it is
         * the raw, unconverted text.
         */
        protected final String extractValue(Attribute attribute, Field<? extends Serializable> field) {
            if (field == null) {
                return null;
            }
            return field.getRawValue();
        }

        /**
         * Both combos must have a selection, or getValue() returns null and the chained getValue()
         * throws, so the row should be valid before this is called.
         */
        protected final Criterion getCriterionSelection() {
            Attribute attribute = this.attributeComboBox.getValue().getValue();
            Operator operator = this.operatorComboBox.getValue().getValue();
            return new Criterion(attribute, operator, extractValue(attribute, this.valueField));
        }

        /**
         * A row is valid when both combos are selected and either it has no value field (unary
         * operator) or its value field validates; isValid(true) checks without marking the field.
         */
        public final boolean isValid() {
            if ((this.attributeComboBox.getValue() == null) || (this.operatorComboBox.getValue() == null)) {
                return false;
            }
            if (this.valueField == null) {
                return true;
            }
            return this.valueField.isValid(true);
        }

    }

    private final RemoteTrackingServiceAsync service;
    /**
     * Shared by the page-size field and every value field: Valid triggers a check of all rows,
     * while Invalid reports invalid at once without checking the others.
     */
    private final Listener<BaseEvent> criterionValidationListener = new Listener<BaseEvent>() {

        @Override
        public void handleEvent(BaseEvent be) {
            EventType type = be.getType();
            if (Events.Valid.equals(type)) {
                fireValidationIfMet();
            } else if (Events.Invalid.equals(type)) {
                CriteriaPanel.this.validationListener.onInvalidation();
            }
        }

    };

    private final ErrorPanel errorPanel;
    private final ValidationListener validationListener;
    private final MatchTypePanel matchTypePanel;

    /**
     * The order of assignments matters: validationListener must be set before the first
     * CriterionPanel is built, because that constructor calls onInvalidation. The Add/Remove
     * listeners are registered after the first row is added, so that row's remove button is hidden
     * by hand.
     */
    public CriteriaPanel(final TrackingModule module, final ErrorPanel errorPanel, final ValidationListener validationListener) {
        this.service = module.getService();
        this.matchTypePanel = new MatchTypePanel(module, this.criterionValidationListener);
        this.errorPanel = errorPanel;
        this.validationListener = validationListener;
        add(this.matchTypePanel);
        add(new CriterionPanel(this.criterionValidationListener));
        getFirstCriterionPanel().setRemoveButtonVisible(false);
        addListener(Events.Add, new Listener<BaseEvent>() {

            public void handleEvent(BaseEvent be) {
                // The count includes the match-type row. Adding a second criterion row makes 3
                // items, which switches to plural and shows the first row's remove button.
                if (getItemCount() > 1) {
                    CriteriaPanel.this.matchTypePanel.switchCardinality(true);
                    getFirstCriterionPanel().setRemoveButtonVisible(true);
                }
                showAddButtonIfNecessary();
            }

        });
        addListener(Events.Remove, new Listener<BaseEvent>() {

            public void handleEvent(BaseEvent be) {
                // Remove fires after the row is gone. Going from two rows to one leaves 2 items,
                // so the panel returns to singular and the last row loses its remove button; that
                // stops the user from deleting the final row.
                if (getItemCount() == 2) {
                    CriteriaPanel.this.matchTypePanel.switchCardinality(false);
                    getFirstCriterionPanel().setRemoveButtonVisible(false);
                }
                showAddButtonIfNecessary();
            }

        });
    }

    /**
     * The match-type panel is skipped. The exception can be reached only if no criterion row
     * exists, which the hidden remove button on a lone row prevents.
     */
    protected final CriterionPanel getFirstCriterionPanel() {
        for (Component component : getItems()) {
            if (component instanceof CriterionPanel) {
                return (CriterionPanel) component;
            }
        }
        throw new IllegalStateException("no CriterionPanel");
    }

    protected final CriterionPanel getLastCriterionPanel() {
        // Reversing a new list built from the items leaves the container's own order untouched.
        List<Component> reverseOrderComponents = new LinkedList<Component>(getItems());
        Collections.reverse(reverseOrderComponents);
        for (Component component : reverseOrderComponents) {
            if (component instanceof CriterionPanel) {
                return (CriterionPanel) component;
            }
        }
        throw new IllegalStateException("no CriterionPanel");
    }

    protected final List<CriterionPanel> getCriterionPanels() {
        List<CriterionPanel> criterionPanels = new LinkedList<CriterionPanel>();
        for (Component component : getItems()) {
            if (component instanceof CriterionPanel) {
                criterionPanels.add((CriterionPanel) component);
            }
        }
        return criterionPanels;
    }

    /**
     * Nothing is reported when there are no rows or when any row is invalid; invalidity is
     * reported by the callers themselves. The page-size field is not re-checked here.
     */
    protected final void fireValidationIfMet() {
        List<CriterionPanel> criterionPanels = getCriterionPanels();
        if (criterionPanels.isEmpty()) {
            return;
        }
        for (CriterionPanel criterionPanel : criterionPanels) {
            if (!criterionPanel.isValid()) {
                return;
            }
        }
        this.validationListener.onValidation(this);
    }

    /**
     * The add button is hidden on every row and then shown on the last one, so only the last row
     * offers to add.
     */
    protected final void showAddButtonIfNecessary() {
        for (Component component : getItems()) {
            if (component instanceof CriterionPanel) {
                ((CriterionPanel) component).setAddButtonVisible(false);
            }
        }
        getLastCriterionPanel().setAddButtonVisible(true);
    }

    protected final RemoteTrackingServiceAsync getService() {
        return this.service;
    }

    public final String getMatchType() {
        return this.matchTypePanel.getMatchType();
    }

    public final Integer getPageSize() {
        return this.matchTypePanel.getPageSize();
    }

    /**
     * Rows are read in display order. Criteria on attributes marked as transaction attributes go
     * to the transaction list and all others go to the event list. getPageSize throws
     * NumberFormatException if the page-size text is not numeric.
     */
    public final Query getQuery(int startPosition) {
        List<Criterion> eventCriteria = new LinkedList<Criterion>();
        List<Criterion> transactionCriteria = new LinkedList<Criterion>();
        for (Component component : getItems()) {
            if (component instanceof CriterionPanel) {
                CriterionPanel criterionPanel = (CriterionPanel) component;
                Criterion criterion = criterionPanel.getCriterionSelection();
                if (criterion != null) {
                    if (criterion.getAttribute().isTransaction()) {
                        transactionCriteria.add(criterion);
                        continue;
                    }
                    eventCriteria.add(criterion);
                }
            }
        }
        return new Query(getMatchType(), startPosition, getPageSize(), transactionCriteria, eventCriteria);
    }

}
