/*
 * Renders and validates the statistics part of an alert definition form, and writes its values
 * back into the alert's property map. After the base class draws the severity controls,
 * renderPostSeverity adds a stat-name combo, a threshold field and a millisecond period field, and
 * fills the two text fields from saved properties. Choosing a server clears the combo, then
 * fetches that server's stat names through an XSRF-protected remote call into the shared store.
 * validate, onServerSelection and populateDTO read these fields, so they rely on
 * renderPostSeverity having run first.
 */
package com.garletia.console.client.alert.renderer;

import com.extjs.gxt.ui.client.data.BaseModelData;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.garletia.console.XSRFUtils;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDefinitionType;
import com.garletia.console.client.AlertsConstants;
import com.garletia.console.client.alert.AlertMenuPanel;
import com.garletia.console.client.alert.AlertModule;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.mule.galaxy.ee.common.dto.StringBean;
import org.mule.galaxy.ee.common.rpc.RemoteStatisticsServiceAsync;
import org.mule.galaxy.web.client.ui.field.BasicComboBox;
import org.mule.galaxy.web.client.ui.field.RequiredTextField;
import org.mule.galaxy.web.client.ui.validator.DigitsOnlyValidator;
import org.mule.galaxy.web.client.ui.validator.FieldNotEmptyValidator;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class StatisticsAlertTypeRenderer extends AbstractServerAlertTypeRenderer
{

    /**
     * Remote service that lists stat names per server; it is cast to HasRpcToken before each call
     * so the XSRF token can be attached.
     */
    private final RemoteStatisticsServiceAsync statisticsService;
    protected ComboBox<BeanModel> statNameCombo;

    /**
     * Backing store for statNameCombo, created once in the constructor and then emptied and
     * refilled on each server selection.
     */
    private ListStore<BeanModel> statStore;
    private TextField<String> threshold;
    private TextField<String> period;
    /**
     * Wraps each stat name string as a StringBean-based BeanModel so that it can be held in
     * statStore.
     */
    final BeanModelFactory beanFactory = BeanModelLookup.get().getFactory(StringBean.class);
    private static final AlertsConstants alertsMessages = GWT.create(AlertsConstants.class);

    public StatisticsAlertTypeRenderer(AlertDefinition alert, AlertModule alertModule, AlertMenuPanel menuPanel,
                                       RemoteStatisticsServiceAsync statisticsService)
    {
        super(alert, alertModule, menuPanel);
        this.statisticsService = statisticsService;
        this.statStore = new ListStore<BeanModel>();
    }

    @Override
    public AlertDefinitionType defineAlertType()
    {
        return AlertDefinitionTypes.STATS;
    }

    @Override
    public String getHelpText()
    {
        return alertsMessages.statsTip();
    }

    @Override
    public boolean validate()
    {
        // Uses non-short-circuit &= so that every field runs its validation and shows its own
        // error, even after an earlier field has failed.
        boolean ok = super.validate();

        ok &= statNameCombo.validate();
        ok &= threshold.validate();
        ok &= period.validate();

        return ok;
    }

    protected void renderPostSeverity(LayoutContainer panel)
    {
        super.renderPostSeverity(panel);
        statStore.setMonitorChanges(true);
        Map<String, String> props = alert.getProperties();

        statNameCombo = new BasicComboBox<BeanModel>();
        statNameCombo.setId("ALERT_DEFINITION_FORM_STAT_NAME");
        statNameCombo.setFieldLabel("Stat Name");
        statNameCombo.setToolTip(alertsMessages.statNameField());
        statNameCombo.setStore(statStore);
        panel.add(statNameCombo);

        threshold = new TextField<String>();
        threshold.setValidator(new FieldNotEmptyValidator());
        threshold.setFieldLabel("Threshold");
        threshold.setAllowBlank(false);
        // Filled from the saved statThreshold property; the combo gets no value here because its
        // choices only arrive after a server is selected.
        threshold.setValue(props.get("statThreshold"));
        panel.add(threshold);

        period = new RequiredTextField<String>();
        period.setId("ALERT_DEFINITION_FORM_MS_PERIOD_ID");
        // Accepts digits only, so for example 60000 passes while 1.5 or -5 is rejected.
        period.setValidator(new DigitsOnlyValidator());
        period.setFieldLabel("Period (ms)");
        period.setWidth("50px");
        period.setValue(props.get("period.ms"));
        period.setToolTip(alertsMessages.periodField());
        panel.add(period);
    }

    @Override
    protected void onServerSelection()
    {
        // Cleared before the null-server check so that choosing that entry leaves an empty combo
        // instead of the previous server's stats.
        statNameCombo.clear();
        statStore.removeAll();
        // The module's null-server destination means no real server is chosen, so there is nothing
        // to list.
        if (this.alertModule.getNullServerTypeDestination().equals(this.getSelectedServer()))
        {
            return;
        }
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
        {
            public void onSuccess(XsrfToken xsrfToken)
            {
                ((HasRpcToken) statisticsService).setRpcToken(xsrfToken);
                // The token is set on the service proxy just before list so that this request
                // carries it.
                statisticsService.list(getSelectedServer().getId(), new AbstractCallback<Set<String>>(null)
                {
                    protected void onCallSuccess(Set<String> result)
                    {
                        for (String statName : result)
                        {
                            ModelData model = new BaseModelData();
                            model.set("name", statName);
                            statStore.add(beanFactory.createModel(StringBean.toBean(statName)));
                        }
                        // Reselects the saved statName by matching the name property; if this
                        // server does not report that name, findModel yields no match and the
                        // combo is left without a selection.
                        statNameCombo.setValue(statStore.findModel("name", alert.getProperties().get("statName")));
                    }
                });
            }
        });
    }

    @Override
    public void populateDTO()
    {
        super.populateDTO();
        Map<String, String> props = alert.getProperties();
        // An alert may have no property map yet, so one is created and attached before any values
        // are written.
        if (props == null)
        {
            props = new HashMap<String, String>();
            alert.setProperties(props);
        }
        props.put("period.ms", period.getValue());
        // The combo's raw text, not its selected model, is stored as statName.
        props.put("statName", statNameCombo.getRawValue());
        props.put("statThreshold", threshold.getValue());
    }
}
