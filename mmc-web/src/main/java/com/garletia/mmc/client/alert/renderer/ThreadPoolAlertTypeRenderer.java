/*
 * Builds, fills and reads the form of a thread-pool alert on top of the application alert form of
 * its superclass. render adds a pool combo, a threshold percentage combo and a period field,
 * preset from the alert's existing properties. Each server or application selection reloads the
 * pool list through populatePools. That method clears the list, gets an XSRF token and asks the
 * MMC service for the server's pools or one application's pools, selecting the saved pool again by
 * name. validate checks every field, and populateDTO writes the fields back into the alert's
 * properties. render must run before any selection, validate or populateDTO, since they use the
 * fields it creates.
 */
package com.garletia.mmc.client.alert.renderer;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.SimpleComboBox;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.garletia.console.XSRFUtils;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDefinitionType;
import com.garletia.console.client.alert.AlertMenuPanel;
import com.garletia.console.client.alert.AlertModule;
import com.garletia.console.client.alert.renderer.ThresholdValue;
import com.garletia.mmc.AlertDefinitionTypes;
import com.garletia.mmc.Application;
import com.garletia.mmc.ThreadPoolInfo;
import com.garletia.mmc.client.MmcModule;
import com.garletia.mmc.client.rpc.RemoteApplicationServiceAsync;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.web.client.ui.validator.DigitsOnlyValidator;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * Alert raised when the active tasks of a thread pool of a server (or of one of its applications) reach a
 * share of the pool's maximum active threads. Properties: "threadpool.name", "usage.ratio.percent" (a number,
 * without the % sign), "period.ms" and "application.name".
 */
public class ThreadPoolAlertTypeRenderer extends AbstractApplicationAlertTypeRenderer
{
    /**
     * Shared by every instance; wraps each ThreadPoolInfo as a BeanModel so the combo can show its
     * "prettyName" and populateDTO can read its "name".
     */
    private static final BeanModelFactory POOL_FACTORY = BeanModelLookup.get().getFactory(ThreadPoolInfo.class);

    private final MmcModule mmcModule;
    private ComboBox<BeanModel> poolCombo;
    private ListStore<BeanModel> poolStore;
    private SimpleComboBox<String> threshold;
    private TextField<String> period;

    public ThreadPoolAlertTypeRenderer(RemoteApplicationServiceAsync applicationService,
                                       AlertDefinition alert,
                                       AlertModule alertModule,
                                       AlertMenuPanel menuPanel,
                                       MmcModule mmcModule)
    {
        super(applicationService, alert, alertModule, menuPanel);
        this.mmcModule = mmcModule;
        setDisallowClusters(true);
    }

    @Override
    public AlertDefinitionType defineAlertType()
    {
        return AlertDefinitionTypes.THREAD_POOL;
    }

    @Override
    public void render(LayoutContainer panel)
    {
        super.render(panel);
        Map<String, String> props = getAlertProperties();

        poolStore = new ListStore<BeanModel>();
        poolCombo = new ComboBox<BeanModel>();
        poolCombo.setLazyRender(false);
        poolCombo.setId("ALERT_DEFINITION_FORM_COMBO_THREAD_POOL_ID");
        poolCombo.setFieldLabel("Thread Pool");
        poolCombo.setDisplayField("prettyName");
        poolCombo.setEditable(false);
        poolCombo.setAllowBlank(false);
        // Together with the non-blank rule, only a listed pool can pass validation; populateDTO
        // reads poolCombo.getValue() without a null check, so it relies on validate having passed
        // first.
        poolCombo.setForceSelection(true);
        poolCombo.setStore(poolStore);
        poolCombo.setTriggerAction(ComboBox.TriggerAction.ALL);
        panel.add(poolCombo);

        threshold = new SimpleComboBox<String>();
        threshold.setLazyRender(false);
        threshold.setId("ALERT_DEFINITION_FORM_COMBO_THREAD_POOL_THRESHOLD_ID");
        threshold.setFieldLabel("Threshold Percentage");
        threshold.setAllowBlank(false);
        threshold.setForceSelection(true);
        threshold.setEditable(false);
        threshold.setWidth("50px");
        threshold.setTriggerAction(ComboBox.TriggerAction.ALL);
        // The choices come from ThresholdValue. The saved number gets its percent sign back so it
        // can match them: "80" becomes "80%", the reverse of what populateDTO stores.
        for (ThresholdValue value : ThresholdValue.values())
        {
            threshold.add(value.getValue());
        }
        String percent = props.get("usage.ratio.percent");
        if (percent != null)
        {
            threshold.setSimpleValue(percent + "%");
        }
        panel.add(threshold);

        period = new TextField<String>();
        period.setValidator(new DigitsOnlyValidator());
        period.setFieldLabel("Period (ms)");
        period.setWidth("50px");
        // The period is optional; a blank value removes "period.ms" from the properties in
        // populateDTO.
        period.setAllowBlank(true);
        period.setValue(props.get("period.ms"));
        panel.add(period);
    }

    @Override
    protected void onServerSelection()
    {
        super.onServerSelection();
        // A server change lists the pools of the whole server, with no application filter.
        populatePools(null);
    }

    @Override
    public void onApplicationSelection(Application selectedApplication)
    {
        super.onApplicationSelection(selectedApplication);
        // Clearing the application also falls back to the whole server's pools.
        populatePools(selectedApplication == null ? null : selectedApplication.getName());
    }

    /**
     * Lists the thread pools of the selected server, those of the application only when one is given.
     */
    private void populatePools(final String applicationName)
    {
        // Cleared before anything else so pools of a previously selected server never remain, even
        // when no server is selected and the method returns early.
        poolStore.removeAll();
        poolCombo.clearSelections();
        if (!isServerSelected())
        {
            return;
        }
        // Read now, not in the callback, so the request uses the server selected when the reload
        // began.
        final String serverId = getSelectedServer().getId();
        final RemoteMmcServiceAsync service = mmcModule.getMmcService();
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
        {
            @Override
            public void onSuccess(XsrfToken xsrfToken)
            {
                ((HasRpcToken) service).setRpcToken(xsrfToken);
                AbstractCallback<List<ThreadPoolInfo>> callback = new AbstractCallback<List<ThreadPoolInfo>>(menuPanel)
                {
                    @Override
                    protected void onCallSuccess(List<ThreadPoolInfo> pools)
                    {
                        // Sorts a copy in ThreadPoolInfo's natural order, leaving the returned
                        // list untouched.
                        List<ThreadPoolInfo> sorted = new ArrayList<ThreadPoolInfo>(pools);
                        Collections.sort(sorted);
                        // Null for a new alert; pool.getName().equals(null) is then false, so no
                        // pool is preselected.
                        String selected = getAlertProperties().get("threadpool.name");
                        for (ThreadPoolInfo pool : sorted)
                        {
                            BeanModel model = POOL_FACTORY.createModel(pool);
                            poolStore.add(model);
                            if (pool.getName().equals(selected))
                            {
                                poolCombo.setValue(model);
                            }
                        }
                    }
                };
                // A null application name picks the server-wide overload; otherwise only that
                // application's pools are requested.
                if (applicationName == null)
                {
                    service.getThreadPools(serverId, callback);
                }
                else
                {
                    service.getThreadPools(serverId, applicationName, callback);
                }
            }
        });
    }

    @Override
    public boolean validate()
    {
        boolean ok = super.validate();
        // Non-short-circuit &= runs every field's validate, so each invalid field shows its error
        // even after an earlier one failed.
        ok &= poolCombo.validate();
        ok &= threshold.validate();
        ok &= period.validate();
        return ok;
    }

    @Override
    public void populateDTO()
    {
        super.populateDTO();
        Map<String, String> props = alert.getProperties();
        // An alert without properties gets a new map, so the puts below have somewhere to go.
        if (props == null)
        {
            props = new HashMap<String, String>();
            alert.setProperties(props);
        }
        props.put("threadpool.name", (String) poolCombo.getValue().get("name"));
        // Stores the number alone: "80%" becomes "80".
        props.put("usage.ratio.percent", threshold.getSimpleValue().replace("%", ""));
        String periodMs = period.getValue();
        // Removing the key on a blank period keeps a previously saved period from surviving.
        if (periodMs == null || periodMs.length() == 0)
        {
            props.remove("period.ms");
        }
        else
        {
            props.put("period.ms", periodMs);
        }
    }
}
