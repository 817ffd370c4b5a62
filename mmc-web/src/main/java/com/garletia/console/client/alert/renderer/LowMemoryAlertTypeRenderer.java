/*
 * Builds the form section for a low memory alert: a memory pool combo and a threshold percentage
 * combo for one server. The pool list is empty at render and is filled asynchronously once a
 * server is selected, with an "Any" entry first and the stored pool preselected when its name
 * matches. populateDTO stores the chosen percentage under usage.ratio.percent and the pool name
 * under memory.pool. render must precede validate, populateDTO and onServerSelection, since they
 * use the widgets it creates.
 */
package com.garletia.console.client.alert.renderer;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.SimpleComboBox;
import com.extjs.gxt.ui.client.widget.form.SimpleComboValue;
import com.extjs.gxt.ui.client.widget.form.Validator;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.garletia.console.XSRFUtils;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDefinitionType;
import com.garletia.console.client.AlertsConstants;
import com.garletia.console.client.alert.AlertMenuPanel;
import com.garletia.console.client.alert.AlertModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.dto.MemoryPool;
import org.mule.galaxy.ee.common.rpc.RemoteServerServiceAsync;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class LowMemoryAlertTypeRenderer extends AbstractServerAlertTypeRenderer {

    private SimpleComboBox<String> threshold;
    private ComboBox<BeanModel> poolCombo;
    private ListStore<BeanModel> poolStore;
    private BeanModelFactory poolFactory;

    private static final AlertsConstants alertsMessages = GWT.create(AlertsConstants.class);


    public LowMemoryAlertTypeRenderer(AlertDefinition alert, AlertModule alertModule, AlertMenuPanel menuPanel) {
        super(alert, alertModule, menuPanel);
        // Group and cluster choices are turned off in the constructor so the flags are in place
        // before any rendering.
        this.setDisallowGroups(true);
        this.setDisallowClusters(true);
    }

    @Override
    public AlertDefinitionType defineAlertType() {
        return AlertDefinitionTypes.LOW_MEMORY;
    }

    @Override
    public String getHelpText() {
        return alertsMessages.lowMemoryTip();
    }

    @Override
    public boolean validate() {
        boolean ok = super.validate();
        ok &= threshold.validate();
        ok &= poolCombo.validate();
        return ok;
    }

    @Override
    public void render(LayoutContainer panel) {
        super.render(panel);
        Map<String,String> props = alert.getProperties();
        if (props == null) {
            props = new HashMap<String,String>();
        }
        // Added before the threshold so the pool combo appears above it; its store stays empty
        // until populatePools runs.
        panel.add(renderPoolComboBox());

        threshold = new SimpleComboBox<String>() {
            @Override
            protected void onRender(Element parent, int index) {
                super.onRender(parent, index);
                getListView().setId("ALERT_DEFINITION_FORM_COMBO_THRESHOLD_PERCENTAGE_ID");
            }
        };
        threshold.setLazyRender(false);
        threshold.setId("ALERT_DEFINITION_FORM_COMBO_THRESHOLD_PERCENTAGE_LIST_ID");
        threshold.setFieldLabel("Threshold Percentage");
        threshold.setToolTip(alertsMessages.thresholdPercentageField());
        threshold.setAllowBlank(false);
        threshold.setForceSelection(true);
        threshold.setWidth("50px");
        threshold.setEditable(false);
        threshold.setTriggerAction(ComboBox.TriggerAction.ALL);

        threshold.add(getThresholdValues());
        // Only existing alerts preselect a threshold, taken from the stored usage.ratio.percent
        // string wrapped as a combo value.
        if (!isNewItem()) {
            SimpleComboValue<String> tvalue = new SimpleComboValue<String>() {
            };

            tvalue.setValue(props.get("usage.ratio.percent"));
            threshold.setValue(tvalue);
        }
        // Returns null, meaning valid, whenever any value is present, and the error text when the
        // value is null.
        threshold.setValidator(new Validator() {
            public String validate(Field<?> field, String value) {
                return value != null ? null : "Usage ratio threshold is required";
            }
        });

        panel.add(threshold);
    }

    private ComboBox renderPoolComboBox() {
        // The factory wraps MemoryPool beans as BeanModels so the combo can show their name
        // property through setDisplayField.
        poolFactory = BeanModelLookup.get().getFactory(MemoryPool.class);
        poolStore = new ListStore<BeanModel>();
        poolStore.setMonitorChanges(true);

        poolCombo = new ComboBox<BeanModel>() {
            @Override
            protected void onRender(Element parent, int index) {
                super.onRender(parent, index);
                getListView().setId("ALERT_DEFINITION_FORM_COMBO_MEMORY_POOL_LIST_ID");
            }
        };
        poolCombo.setLazyRender(false);
        poolCombo.setId("ALERT_DEFINITION_FORM_COMBO_MEMORY_POOL_ID");
        poolCombo.setToolTip(alertsMessages.lowMemoryPoolField());
        poolCombo.setFieldLabel("Memory Pool");
        poolCombo.setDisplayField("name");
        poolCombo.setWidth("170px");

        poolCombo.setEditable(false);
        poolCombo.setAllowBlank(false);
        poolCombo.setForceSelection(true);
        poolCombo.setTypeAhead(true);
        poolCombo.setStore(poolStore);
        poolCombo.setTriggerAction(ComboBox.TriggerAction.ALL);
        return poolCombo;
    }

    @Override
    protected void onServerSelection() {
        // A server whose id is the empty string skips the remote fetch; the base handling still
        // runs afterwards.
        if (!this.getSelectedServer().getId().equals("")){
            populatePools();
        }
        super.onServerSelection();
    }

    public void populatePools() {
        // Clearing first keeps repeated server selections from piling up entries, including the
        // "Any" entry added in the callback.
        poolStore.removeAll();
        final RemoteServerServiceAsync svc = alertModule.getServerService();
        // An XSRF token is fetched first and set on the service proxy, so getMemoryPools is only
        // sent once the token is attached.
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            public void onSuccess(XsrfToken xsrfToken) {
                ((HasRpcToken) svc).setRpcToken(xsrfToken);
                svc.getMemoryPools(getSelectedServer().getId(), new AbstractCallback<List<MemoryPool>>(menuPanel) {
                    @Override
                    public void onCallSuccess(List<MemoryPool> pools) {

                        boolean selected = false;
                        // "Any" is inserted at index 0 so it always heads the list and serves as
                        // the fallback when no stored pool matches.
                        BeanModel nullModel = poolFactory.createModel(new MemoryPool("Any"));
                        poolStore.insert(nullModel, 0);

                        for (MemoryPool s : pools) {
                            BeanModel bm = poolFactory.createModel(s);
                            poolStore.add(bm);

                            // Each pool's name is compared with the stored memory.pool value; for
                            // example, a stored "X" selects the model of the pool named "X".
                            if (alert != null && alert.getProperties() != null) {
                                String selectedValue = alert.getProperties().get("memory.pool");
                                if (selectedValue != null && selectedValue.equals(s.getName())) {
                                    poolCombo.setValue(bm);
                                    selected = true;
                                }
                            }
                        }

                        if (!selected) {
                            poolCombo.setValue(nullModel);
                        }
                    }
                });
            }
        });

    }

    @Override
    public void populateDTO() {
        super.populateDTO();

        Map<String, String> props = alert.getProperties();
        if (props == null) {
            props = new HashMap<String, String>();
            alert.setProperties(props);
        }
        // getRawValue returns the displayed percentage text, which is the same string form render
        // reads back.
        props.put("usage.ratio.percent", threshold.getRawValue());
        // Stores the name property of the selected model, which is "Any" when the fallback entry
        // was chosen.
        props.put("memory.pool", poolCombo.getValue().get("name"));
    }

    private List<String> getThresholdValues() {
        List<String> list = new ArrayList<String>();
        // values() yields the constants in declaration order, which sets the order of the
        // drop-down entries.
        for (ThresholdValue threshold : ThresholdValue.values()) {
            list.add(threshold.getValue());
        }
        return list;
    }

    @Override
    protected boolean includeClusterNodes() {
        return true;
    }
}
