/*
 * Adds a provider choice to the base chart configuration, using a combo box whose options come
 * from the statistics service for the chosen server. The combo's text is saved under the provider
 * key. Providers load on render when the definition already has a server id, and they reload on
 * each later server selection except the base class's null destination. Each load first gets an
 * XSRF token and sets it on the statistics service before listing providers, and the results are
 * added to the store as they arrive. Validation combines the base checks with the combo's own.
 */
package org.mule.galaxy.ee.common.charts.config;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.console.XSRFUtils;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;

import java.util.Map;
import java.util.Set;

import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.ee.common.dto.StringBean;
import org.mule.galaxy.ee.common.rpc.RemoteStatisticsServiceAsync;
import org.mule.galaxy.web.client.ui.field.BasicComboBox;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class GenericChartConfigRenderer extends BaseChartTypeConfigRenderer
{
    private RemoteStatisticsServiceAsync statisticsService;

    private BasicComboBox<BeanModel> providerCombo;
    private ListStore<BeanModel> providerStore;

    /**
     * Wraps each provider name in a StringBean model so the combo can display it.
     */
    final BeanModelFactory beanFactory = BeanModelLookup.get().getFactory(StringBean.class);

    public GenericChartConfigRenderer(RemoteMmcServiceAsync serverService, RemoteStatisticsServiceAsync statisticsService,
                                      ChartDefinition chartDefinition)
    {
        this(serverService, statisticsService, chartDefinition, false);
    }

    public GenericChartConfigRenderer(RemoteMmcServiceAsync serverService, RemoteStatisticsServiceAsync statisticsService,
                                      ChartDefinition chartDefinition, boolean enableAggregateSupport)
    {
        super(serverService, chartDefinition, enableAggregateSupport);
        this.statisticsService = statisticsService;

        // Created in the constructor, so populateProviders has a store to fill even if it is
        // called before render.
        providerStore = new ListStore<BeanModel>();
    }

    @Override
    public void renderConfigurationPanel(final LayoutContainer configurationPanel)
    {
        // The base fields are drawn first, so the provider combo comes after them in the panel.
        super.renderConfigurationPanel(configurationPanel);

        providerStore.setMonitorChanges(true);
        providerCombo = new BasicComboBox<BeanModel>();
        providerCombo.setFieldLabel("Provider Name");
        providerCombo.setEmptyText("Select Provider Name...");
        providerCombo.setStore(providerStore);
        configurationPanel.add((Widget) providerCombo);

        // No lookup runs for a definition without a server id; the list fills once a server is
        // selected.
        if (getChartDefinition().getServerTypeDestination().getId() != null)
        {
            populateProviders(getChartDefinition().getServerTypeDestination().getId());
        }
    }

    @Override
    public void saveConfiguration()
    {
        super.saveConfiguration();

        Map<String, String> config = getChartDefinition().getConfiguration();
        // Stores the combo's displayed text in the definition's existing configuration map,
        // replacing any earlier provider entry.
        config.put("provider", providerCombo.getRawValue());
    }

    @Override
    public void onServerSelection(ServerTypeDestination selectedServer)
    {
        super.onServerSelection(selectedServer);
        // The previous provider belongs to the old server, so the value is cleared before any
        // reload.
        providerCombo.clear();
        if (!getNullServerTypeDestination().equals(selectedServer))
        {
            populateProviders(selectedServer.getId());
        }
    }

    public void populateProviders(final String serverId)
    {
        // Emptied before the async call so that entries from an earlier server do not mix with the
        // new list.
        providerStore.removeAll();
        
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
        {
            @Override
            public void onSuccess(XsrfToken xsrfToken)
            {
                ((HasRpcToken)statisticsService).setRpcToken(xsrfToken);

                // The token is set on the service before list is called, inside the token
                // callback.
                statisticsService.list(serverId, new AbstractCallback<Set<String>>(null)
                {
                    @Override
                    public void onCallSuccess(Set<String> providers)
                    {
                        for (String provider : providers)
                        {
                            providerStore.add(beanFactory.createModel(StringBean.toBean(provider)));
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean validate()
    {
        boolean ok = super.validate();

        // The &= operator does not short-circuit, so the combo is validated and shows its own
        // error even when the base check has already failed.
        ok &= providerCombo.validate();

        return ok;
    }
}
