/*
 * Builds and reads the form section for an alert that watches one JMX MBean attribute on a
 * selected server. render prefills the object name, attribute, comparison operator, threshold and
 * period fields from the alert's property map. populateDTO writes the same five keys back, and
 * validate runs every field's check. The Browse button starts disabled and is enabled by the
 * server and group selection callbacks; it opens a JMX tree dialog whose OK copies the chosen
 * MBean and attribute into the text fields. All fields are created in render, so render must run
 * before populateDTO, validate or the selection callbacks.
 */
package com.garletia.console.client.alert.renderer;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.Dialog;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.SimpleComboBox;
import com.extjs.gxt.ui.client.widget.form.SimpleComboValue;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDefinitionType;
import com.garletia.console.client.AlertsConstants;
import com.garletia.console.client.alert.AlertMenuPanel;
import com.garletia.console.client.alert.AlertModule;
import com.garletia.console.client.jmx.JmxTreeBrowser;

import java.util.HashMap;
import java.util.Map;

import org.mule.galaxy.web.client.ui.field.RequiredTextField;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.client.ui.validator.DigitsOnlyValidator;

public class JMXAttributeAlertTypeRenderer extends AbstractServerAlertTypeRenderer{
    private TextField<String> mbeanField;
    private TextField<String> attributeField;
    private TextField<String> period;
    private TextField<String> objThreshold;
    private SimpleComboBox<String> comparison;
    private Button browseBtn;

    /**
     * GWT.create binds the AlertsConstants interface to a generated implementation; the one static
     * instance supplies the tooltip and help texts.
     */
    private static final AlertsConstants alertsMessages = GWT.create(AlertsConstants.class);

    public JMXAttributeAlertTypeRenderer(AlertDefinition alert, AlertModule alertModule, AlertMenuPanel menuPanel) {
        super(alert, alertModule, menuPanel);
    }

    @Override
    public AlertDefinitionType defineAlertType() {
        return AlertDefinitionTypes.JMX_ATTRIBUTE;
    }

    @Override
    public String getHelpText() {
        return alertsMessages.JMXTip();
    }

    @Override
    public void render(LayoutContainer panel) {
        super.render(panel);
        // When the alert has no properties, a local empty map makes every lookup below return
        // null, so the fields start blank; the map is not attached to the alert here, populateDTO
        // does that.
        Map<String,String> props = alert.getProperties();
        if (props == null) {
            props = new HashMap<String, String>();
        }

        mbeanField = new RequiredTextField<String>();
        mbeanField.setId("ALERT_DEFINITION_FORM_MBEAN_OBJECT_ID");
        // The keys read in render must match those written in populateDTO, or saved values will
        // not reappear when the alert is edited.
        mbeanField.setValue(props.get("jmx.objectName"));
        mbeanField.setWidth(300);
        mbeanField.setToolTip(alertsMessages.JMXMBeanField());

        attributeField = new RequiredTextField<String>();
        attributeField.setId("ALERT_DEFINITION_FORM_MBEAN_ATTRIBUTE_ID");
        attributeField.setValue(props.get("jmx.attribute"));
        attributeField.setToolTip(alertsMessages.JMXAttributeField());

        browseBtn = new Button();
        browseBtn.setId("ALERT_DEFINITION_FORM_BUTTON_MBEAN_BROWSE_ID");
        // Starts disabled because the browser is built for the selected server; onServerSelection
        // and onServerGroupSelection enable it once a real server is chosen.
        browseBtn.setEnabled(false);
        browseBtn.setText("Browse");
        browseBtn.addSelectionListener(new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent ce) {
                showJmxBrowser();
            }
        });
        browseBtn.setToolTip(alertsMessages.JMXBrowseBtn());

        HorizontalPanel browsePanel = new HorizontalPanel();
        browsePanel.add(mbeanField);
        browsePanel.add(WidgetHelper.newSpacer());
        browsePanel.add(attributeField);
        browsePanel.add(WidgetHelper.newSpacer());
        browsePanel.add(browseBtn);

        // AdapterField wraps the horizontal panel so the two text fields and the button share one
        // labelled form row.
        AdapterField adapter = new AdapterField(browsePanel);
        adapter.setFieldLabel("MBean");
        panel.add(adapter);

        ListStore<SimpleComboValue<String>> store = new ListStore<SimpleComboValue<String>>();
        store.setMonitorChanges(true);

        comparison = new SimpleComboBox<String>() {
            @Override
            protected void onRender(Element parent, int index) {
                super.onRender(parent, index);
                getListView().setId("ALERT_DEFINITION_FORM_COMBO_COMPARISSON_LIST_ID");
            }
        };
        // With lazy rendering off, the drop-down list is built during render, so the id set in
        // onRender reaches the list before it is first opened.
        comparison.setLazyRender(false);
        comparison.setId("ALERT_DEFINITION_FORM_COMBO_COMPARISSON_ID");
        comparison.setStore(store);
        comparison.setTriggerAction(ComboBox.TriggerAction.ALL);
        // Forced selection plus a non-editable box limits the stored operator to the three symbols
        // added below.
        comparison.setForceSelection(true);
        comparison.setAllowBlank(false);
        comparison.setEditable(false);
        comparison.setFieldLabel("Comparison");
        comparison.add(">");
        comparison.add("<");
        comparison.add("=");
        // Runs after the add calls so the stored operator is already in the store when it is
        // selected.
        comparison.setSimpleValue(props.get("comparison.type"));
        comparison.setToolTip(alertsMessages.comparisonField());
        panel.add(comparison);


        objThreshold = new RequiredTextField<String>();
        objThreshold.setId("ALERT_DEFINITION_FORM_VALUE_ID");
        objThreshold.setFieldLabel("Value");
        objThreshold.setValue(props.get("jmx.threshold"));
        objThreshold.setToolTip(alertsMessages.valueField());
        panel.add(objThreshold);

        period = new RequiredTextField<String>();
        period.setId("ALERT_DEFINITION_FORM_MS_PERIOD_ID");
        period.setValidator(new DigitsOnlyValidator());
        period.setFieldLabel("Period (ms)");
        period.setWidth("50px");
        // The period is kept as a digit string under period.ms, in milliseconds per its label.
        period.setValue(props.get("period.ms"));
        period.setToolTip(alertsMessages.periodField());
        panel.add(period);

    }

    @Override
    protected void onServerSelection() {
        // Enabled only when the selected server is not the module's null server type destination,
        // so the placeholder choice keeps Browse disabled.
        browseBtn.setEnabled(!this.alertModule.getNullServerTypeDestination().equals(getSelectedServer()));
    }

    @Override
    protected void onServerGroupSelection() {
        // Same rule as onServerSelection, applied when a group is chosen.
        browseBtn.setEnabled(!this.alertModule.getNullServerTypeDestination().equals(getSelectedServer()));
    }

    protected void showJmxBrowser() {
        // Final so the anonymous dialog can read the browser's selection inside hide.
        final JmxTreeBrowser browser = new JmxTreeBrowser(getAlertModule().getServerService(), getSelectedServer());
        Dialog jmxDialog = new Dialog() {
            @Override
            public void hide(Button buttonPressed) {
                Button okButton = getButtonById(Dialog.OK);
                if (buttonPressed != null && buttonPressed.equals(okButton)) {
                    mbeanField.setValue(browser.getSelectedMBean());
                    attributeField.setValue(browser.getSelectedAttribute());
                }
                super.hide(buttonPressed);
            }
        };
        jmxDialog.setHeadingHtml("Select JMX Attribute");
        jmxDialog.setMinHeight(500);
        jmxDialog.setButtons(Dialog.OKCANCEL);
        jmxDialog.add(browser);
        jmxDialog.setScrollMode(Style.Scroll.AUTO);
        // With hide on button click, both OK and Cancel route through the overridden hide(Button),
        // which is where the copy happens.
        jmxDialog.setHideOnButtonClick(true);
        jmxDialog.setWidth(600);
        jmxDialog.show();
    }

    @Override
    public void populateDTO() {
        super.populateDTO();

        // The map is created and attached when absent so the writes below reach the alert instead
        // of a throwaway map.
        Map<String, String> props = alert.getProperties();
        if (props == null) {
            props = new HashMap<String, String>();
            alert.setProperties(props);
        }

        props.put("period.ms", period.getValue());
        props.put("jmx.objectName", mbeanField.getValue());
        props.put("jmx.attribute", attributeField.getValue());
        props.put("jmx.threshold", objThreshold.getValue());
        props.put("comparison.type", comparison.getSimpleValue());
    }

    @Override
    public boolean validate() {
        // Uses &= rather than && so every field is validated and marks its own error, even after
        // an earlier one has failed.
        boolean isOk = super.validate();
        isOk &= period.validate();
        isOk &= objThreshold.validate();
        isOk &= attributeField.validate();
        isOk &= mbeanField.validate();
        isOk &= comparison.validate();
        return isOk;
    }
}
