/*
 * Builds the form for a chart that plots one JMX attribute: MBean expression, attribute
 * expression, polling period in seconds, a delta flag and, when aggregate support is on, an
 * averaging mode. renderConfigurationPanel creates every field, so it must run before
 * saveConfiguration, validate or the selection callbacks touch them. The Browse button opens a
 * dialog with a JMX tree for the chosen server and copies the picked MBean and attribute back into
 * the fields. Picking a single server or a server group toggles the Browse button and the
 * averaging options. saveConfiguration rebuilds the chart definition's configuration map from the
 * fields, and validate checks them.
 */
package org.mule.galaxy.ee.common.charts.config;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.Dialog;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.CheckBoxGroup;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.Radio;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.garletia.console.client.jmx.JmxTreeBrowser;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.charts.ChartDefinitionTypes;
import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.web.client.ui.field.RequiredTextField;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.client.ui.validator.DigitsOnlyValidator;
import org.mule.galaxy.web.client.ui.validator.FieldNotEmptyValidator;

public class JMXAttributeChartConfigRenderer extends BaseChartTypeConfigRenderer {

    /**
     * Holds the MBean object name expression, typed by hand or filled in from the JMX browser
     * dialog.
     */
    private TextField<String> mbeanField;
    private TextField<String> attributeField;
    private TextField<String> period;
    private CheckBox trackDelta;
    protected Button browseBtn;
    /**
     * A plain CheckBoxGroup used as a container for the four averaging radios; it stays null
     * unless aggregate support is enabled.
     */
    private CheckBoxGroup aggregateOptionsRadioGroup;

    /**
     * These four radios are created only with aggregate support, and handleRadioGroupSelection
     * keeps at most one of them selected.
     */
    private Radio avgByServerCountAndConstRadio;
    private Radio avgByConstRadio;
    private Radio dontAverageRadio;
    private Radio avgServerCountRadio;

    /**
     * Constant text fields, each enabled only while its own radio is selected.
     */
    private TextField<String> avgByConst;
    private TextField<String> avgServerCountConst;

    public JMXAttributeChartConfigRenderer(RemoteMmcServiceAsync serverService, ChartDefinition chartDefinition) {
        this(serverService, chartDefinition, false);
    }

    public JMXAttributeChartConfigRenderer(RemoteMmcServiceAsync serverService, ChartDefinition chartDefinition,
        boolean enableAggregateSupport) {
        super(serverService, chartDefinition, enableAggregateSupport);
        setDisallowGroups(false);
    }

    @Override
    public void renderConfigurationPanel(LayoutContainer panel) {
        super.renderConfigurationPanel(panel);

        mbeanField = new RequiredTextField<String>();
        mbeanField.setToolTip("target object expression");

        browseBtn = new Button();
        browseBtn.setText("Browse");
        // With aggregate support Browse starts disabled; the server and group selection callbacks
        // enable it once a real destination is chosen.
        browseBtn.setEnabled(!isEnableAggregateSupport());
        browseBtn.addSelectionListener(new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent ce) {
                ServerTypeDestination selectedSrvr = getSelectedServer();
                // With nothing selected yet, Browse falls back to the destination already stored
                // in the chart definition.
                if (selectedSrvr == null) {
                    selectedSrvr = getChartDefinition().getServerTypeDestination();
                }
                showJmxBrowser(selectedSrvr);
            }
        });

        HorizontalPanel browsePanel = new HorizontalPanel();
        browsePanel.add(mbeanField);
        browsePanel.add(WidgetHelper.newSpacer());
        browsePanel.add(browseBtn);

        // Wrapping the panel lets the text field and the Browse button share one labelled form
        // row.
        AdapterField adapter = new AdapterField(browsePanel);
        adapter.setFieldLabel("MBean");
        panel.add(adapter);

        attributeField = new RequiredTextField<String>();
        attributeField.setFieldLabel("Attribute");
        attributeField.setToolTip("target value expression");
        panel.add(attributeField);

        period = new RequiredTextField<String>();
        period.setFieldLabel("Period (seconds)");
        period.setToolTip("Pooling Period (in seconds)");
        period.setName("period");
        // Only digits pass, and the value is stored in the configuration as the typed string.
        period.setValidator(new DigitsOnlyValidator());
        panel.add(period);

        trackDelta = new CheckBox();
        trackDelta.setBoxLabel("");
        trackDelta.setFieldLabel("Track Delta");
        trackDelta
            .setToolTip("Show only the delta change of the attribute for each interval instead of absolute value.");
        trackDelta.setName("trackDelta");
        panel.add(trackDelta);

        // Without aggregate support the averaging fields stay null, and enableAggregateFields
        // skips null entries, so the next call still works.
        if (isEnableAggregateSupport())
            renderAggregateOptions(panel);

        // Averaging options start disabled and are enabled only by onServerGroupSelection.
        enableAggregateFields(false);

    }

    private void renderAggregateOptions(LayoutContainer panel) {
        dontAverageRadio = new Radio();
        dontAverageRadio.setBoxLabel("Do not average");
        // "Do not average" is the default choice.
        dontAverageRadio.setValue(true);
        dontAverageRadio.addListener(Events.Change, new Listener<FieldEvent>() {
            public void handleEvent(FieldEvent event) {
                handleRadioGroupSelection(event);
            }
        });
        avgServerCountRadio = new Radio();
        avgServerCountRadio.setBoxLabel("Average by server count");
        avgServerCountRadio.addListener(Events.Change, new Listener<FieldEvent>() {
            public void handleEvent(FieldEvent event) {
                handleRadioGroupSelection(event);
            }
        });
        avgByConstRadio = new Radio();
        avgByConstRadio.setBoxLabel("Average by constant");
        avgByConstRadio.addListener(Events.Change, new Listener<FieldEvent>() {
            public void handleEvent(FieldEvent event) {
                // The change event carries the new checked state, so the constant field is enabled
                // on selection and disabled again when the radio is cleared.
                avgByConst.setEnabled((Boolean)event.getValue());
                handleRadioGroupSelection(event);
            }
        });

        avgByConst = new TextField<String>();
        avgByConst.setWidth("30");
        avgByConst.setEnabled(false);
        avgByConst.setValidator(new FieldNotEmptyValidator());

        // build the layout container to join the textfield and radio button in the same line
        HorizontalPanel hp1 = new HorizontalPanel();
        hp1.add(avgByConstRadio);
        hp1.add(avgByConst);

        avgByServerCountAndConstRadio = new Radio();
        avgByServerCountAndConstRadio.setBoxLabel("Average by server count multiplied by constant ");
        avgByServerCountAndConstRadio.addListener(Events.Change, new Listener<FieldEvent>() {
            public void handleEvent(FieldEvent event) {
                avgServerCountConst.setEnabled((Boolean)event.getValue());
                handleRadioGroupSelection(event);
            }
        });

        avgServerCountConst = new TextField<String>();
        avgServerCountConst.setValidator(new FieldNotEmptyValidator());
        avgServerCountConst.setWidth("30");
        avgServerCountConst.setEnabled(false);

        HorizontalPanel hp2 = new HorizontalPanel();
        hp2.add(avgByServerCountAndConstRadio);
        hp2.add(avgServerCountConst);

        // Because this is not a RadioGroup, selecting one radio does not clear the others; the
        // shared listeners do that.
        aggregateOptionsRadioGroup = new CheckBoxGroup();
        aggregateOptionsRadioGroup.setOrientation(Style.Orientation.VERTICAL);
        aggregateOptionsRadioGroup.setFieldLabel("Average");
        aggregateOptionsRadioGroup.add(dontAverageRadio);
        aggregateOptionsRadioGroup.add(avgServerCountRadio);
        aggregateOptionsRadioGroup.add(new AdapterField(hp1));
        aggregateOptionsRadioGroup.add(new AdapterField(hp2));
        // Inserting at the current item count appends the group after all fields added so far.
        panel.insert(aggregateOptionsRadioGroup, panel.getItemCount());
    }

    // the radios are not in a RadioGroup, so only one selected radio is kept by hand
    private void handleRadioGroupSelection(FieldEvent event) {
        // Only a selection does anything: picking "Average by constant" sets the other three
        // radios to false, while deselection events clear nothing.
        if ((Boolean)event.getValue()) {
            Radio radio = (Radio)event.getComponent();
            for (Radio r : getRegisteredRadioButtons()) {
                if (!r.equals(radio)) {
                    r.setValue(false);
                }
            }
        }
    }

    private List<Radio> getRegisteredRadioButtons() {
        List<Radio> list = new ArrayList<Radio>();
        // Order does not matter here; the list is only read by the radio listeners, which exist
        // only when aggregate support built the radios.
        list.addAll(Arrays.asList(new Radio[] {avgByServerCountAndConstRadio, dontAverageRadio, avgServerCountRadio,
                                               avgByConstRadio}));
        return list;
    }

    /**
     * Returns a one-element collection whose element is null when aggregate support is off.
     */
    public Collection<Field> getAggregateFields() {
        Collection<Field> f = new ArrayList<Field>();
        f.add(aggregateOptionsRadioGroup);
        return f;
    }

    public void onServerSelection(ServerTypeDestination selectedServer) {
        // The base class's null destination disables Browse; any real server enables it, and
        // averaging is switched off for a single server.
        browseBtn.setEnabled(!getNullServerTypeDestination().equals(selectedServer));
        enableAggregateFields(false);
    }

    @Override
    public void onServerGroupSelection(ServerTypeDestination selectedServer) {
        browseBtn.setEnabled(!getNullServerTypeDestination().equals(selectedServer));
        // Same Browse rule as for a single server, but a group enables the averaging options.
        enableAggregateFields(true);
    }

    public void enableAggregateFields(boolean value) {
        for (Field f : getAggregateFields()) {
            if (f != null) {
                f.setEnabled(value);
            }
        }
    }

    private void showJmxBrowser(ServerTypeDestination selectedServer) {
        // The tree browser loads MBeans for the given destination through serverService.
        final JmxTreeBrowser browser = new JmxTreeBrowser(serverService, selectedServer);

        Dialog jmxDialog = new Dialog() {
            @Override
            public void hide(Button buttonPressed) {
                Button okButton = getButtonById(Dialog.OK);
                if (buttonPressed != null && buttonPressed.equals(okButton)) {
                    mbeanField.setValue(browser.getSelectedMBean());
                    attributeField.setValue(browser.getSelectedAttribute());

                    // this is to change default chart name when attribute is selected..
                    // it's kinda ugly having it here.. would be better to have some kinda
                    // onValueChangeListener on fields

                    if (chartName.getValue().equals(ChartDefinitionTypes.JMX_ATTRIBUTE_CHART.getName()))
                        chartName.setValue(browser.getSelectedAttribute());
                }
                super.hide(buttonPressed);
            }
        };
        jmxDialog.setHeadingHtml("Select JMX Attribute");
        jmxDialog.setMinHeight(600);
        jmxDialog.setButtons(Dialog.OKCANCEL);

        jmxDialog.add(browser);
        jmxDialog.setScrollMode(Style.Scroll.AUTO);
        // Any button click hides the dialog, which routes through the overridden hide above.
        jmxDialog.setHideOnButtonClick(true);
        jmxDialog.setWidth(600);
        jmxDialog.show();
    }

    public void saveConfiguration() {
        super.saveConfiguration();

        Map<String, String> config = getChartDefinition().getConfiguration();
        // Clearing drops keys from an earlier save, so switching from "Average by constant" to
        // "Average by server count" removes the stale "average.constant" entry.
        config.clear();

        config.put("jmx.attribute", attributeField.getValue());
        config.put("jmx.object.name", mbeanField.getValue());
        config.put("jmx.period", period.getValue());
        config.put("jmx.trackDelta", trackDelta.getValue().toString());

        // Exactly one averaging key is written, checked in order constant, server count times
        // constant, server count; otherwise "average.no" gets the "Do not average" radio's state,
        // "true" or "false".
        if (isEnableAggregateSupport()) {
            if (avgByConstRadio.getValue()) {
                config.put("average.constant", avgByConst.getValue());
            } else if (avgByServerCountAndConstRadio.getValue()) {
                config.put("average.server.count.multiply", avgServerCountConst.getValue());
            } else if (avgServerCountRadio.getValue()) {
                config.put("average.server.count", "true");
            } else {
                config.put("average.no", dontAverageRadio.getValue().toString());
            }
        }

        // The unit is reset to no unit on every save, whatever attribute was chosen.
        getChartDefinition().setUnit(ChartDefinition.Unit.NOUNIT);
    }

    public boolean validate() {
        // Using &= instead of && runs every validate call, so every invalid field gets marked, not
        // just the first.
        boolean ok = super.validate();
        ok &= period.validate();
        ok &= mbeanField.validate();
        ok &= attributeField.validate();

        if (isEnableAggregateSupport()) {
            // A constant field is checked only while its radio is selected, so an empty disabled
            // field never fails validation.
            if (avgByServerCountAndConstRadio.getValue()) {
                ok &= avgServerCountConst.validate();
            }
            if (avgByConstRadio.getValue()) {
                ok &= avgByConst.validate();
            }
        }
        return ok;
    }
}
