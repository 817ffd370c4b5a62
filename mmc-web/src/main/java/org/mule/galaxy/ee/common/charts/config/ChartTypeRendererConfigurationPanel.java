/*
 * Lets the user pick a chart type from a name-sorted combo and then shows that type's
 * configuration form below it. Each selection discards the previous form, creates a fresh
 * ChartDefinition seeded from the type and a copy of the given destination, and asks the factory
 * for a renderer: the aggregate one when a portlet id was given, the plain one otherwise. Without
 * a portlet id it also adds an "Add to All Servers" checkbox, checked by default, which
 * getCreatedChartDefinition applies by setting the destination id to "all". Callers read the
 * definition and renderer after a selection; before one, both are null.
 */
package org.mule.galaxy.ee.common.charts.config;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.Collection;

import org.mule.galaxy.ee.common.charts.ChartDefinitionType;
import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.web.client.ui.field.BasicComboBox;
import org.mule.galaxy.web.client.ui.panel.AbstractErrorShowingLayoutContainer;
import org.mule.galaxy.web.client.ui.panel.BasicContentPanel;
import org.mule.galaxy.web.client.ui.panel.PaddedContentPanel;

public class ChartTypeRendererConfigurationPanel
    extends AbstractErrorShowingLayoutContainer
{

    /**
     * Rebuilt on every chart-type selection, so edits made under an earlier type are discarded.
     */
    private ChartDefinition createdChartDefinition;
    private ConfigurableChartRenderer renderer;

    private ChartConfigurationFactory chartConfigFactory;
    private ServerTypeDestination serverTypeDestination;
    /**
     * A non-null value switches the panel to the aggregate renderer and hides the apply-to-all
     * checkbox; see isGlobalDashboard.
     */
    private String portletId;

    private FlowPanel configWrapperPanel;

    private final static BeanModelFactory chartTypeFactory = BeanModelLookup.get().getFactory(
        ChartDefinitionType.class);
    private Collection<ChartDefinitionType> chartTypes;

    private CheckBox applyToAllServers;
    
    public ChartTypeRendererConfigurationPanel(ChartConfigurationFactory chartConfigFactory,
        Collection<ChartDefinitionType> chartTypes,
        ServerTypeDestination serverTypeDestination,
        String portletId)
    {

        // The inherited error panel starts hidden.
        errorPanel.hide();
        this.chartConfigFactory = chartConfigFactory;
        this.chartTypes = chartTypes;
        this.serverTypeDestination = serverTypeDestination;
        this.portletId = portletId;
        setLayout(new FitLayout());
        // Runs last so the combo is built only after the factory, types, destination and portlet
        // id are assigned.
        doRender();
    }
    
    public ChartTypeRendererConfigurationPanel(ChartConfigurationFactory chartConfigFactory,
        Collection<ChartDefinitionType> chartTypes,
        ServerTypeDestination serverTypeDestination)
    {
        this(chartConfigFactory, chartTypes, serverTypeDestination, null);
    }

    private void doRender()
    {
        configWrapperPanel = new FlowPanel();

        ContentPanel contentPanel = new PaddedContentPanel(new FormLayout());
        add(contentPanel);

        ListStore<BeanModel> allCharts = new ListStore<BeanModel>();
        allCharts.setMonitorChanges(true);
        allCharts.add(chartTypeFactory.createModel(chartTypes));
        // Sorting on the "name" property lists types alphabetically whatever the order of the
        // given collection.
        allCharts.sort("name", Style.SortDir.ASC);

        ComboBox<BeanModel> chartTypeCombo = new BasicComboBox<BeanModel>();
        chartTypeCombo.setEmptyText(getEmptyText());
        chartTypeCombo.setFieldLabel("Chart Type");
        chartTypeCombo.setStore(allCharts);
        chartTypeCombo.addSelectionChangedListener(new SelectionChangedListener<BeanModel>() {
            public void selectionChanged(SelectionChangedEvent<BeanModel> se)
            {
                BeanModel model = se.getSelectedItem();
                handleChartTypeSelection(model.<ChartDefinitionType> getBean());
            }
        });

        contentPanel.add(chartTypeCombo);
        contentPanel.add(configWrapperPanel);
    }

    private void handleChartTypeSelection(ChartDefinitionType type)
    {
        ContentPanel configPanel = new BasicContentPanel(new FormLayout());
        configPanel.setHeaderVisible(false);
        configPanel.setBodyBorder(false);
        configPanel.setBorders(false);

        // Removes the previous selection's form so only one renderer's fields are shown.
        configWrapperPanel.clear();

        createdChartDefinition = new ChartDefinition();
        createdChartDefinition.setType(type.getId());
        createdChartDefinition.setName(type.getName());
        createdChartDefinition.setPortletId(portletId);
        // A new destination is built from the given one's id and type, so the "all" override in
        // getCreatedChartDefinition changes only this copy, never the destination passed to the
        // constructor.
        createdChartDefinition.setServerTypeDestination(new ServerTypeDestination(serverTypeDestination.getId(),
            serverTypeDestination.getDestinationType()));

        if (isGlobalDashboard()) {
            renderer = chartConfigFactory.createAggregateChartConfigRenderer(createdChartDefinition);
        } else {
            renderer = chartConfigFactory.createChartConfigRenderer(createdChartDefinition);
        }

        // The config panel is attached before the renderer fills it and laid out at the end, after
        // every field including the checkbox has been added.
        configWrapperPanel.add(configPanel);

        renderer.renderConfigurationPanel(configPanel);
        // The checkbox is created in both modes but added to the form only without a portlet id,
        // where it defaults to checked.
        applyToAllServers = new CheckBox();
        if (!isGlobalDashboard()) {
            applyToAllServers.setBoxLabel("");
            applyToAllServers.setFieldLabel("Add to All Servers");
            applyToAllServers.setToolTip("Add this chart to all servers or just the current one.");
            applyToAllServers.setValue(Boolean.TRUE);
            applyToAllServers.setName("applyToAllServers");
            configPanel.add(applyToAllServers);
        }

        configPanel.layout();

    }

    protected String getEmptyText()
    {
        return "Select a Chart...";
    }

    public ChartDefinition getCreatedChartDefinition()
    {
        // Each call may rewrite the destination id: with the box checked, an id "srv1" becomes
        // "all", and unchecking afterwards does not restore it. A chart type must have been
        // selected first.
        if (!isGlobalDashboard()) {
            if (applyToAllServers.getValue()) {
                createdChartDefinition.getServerTypeDestination().setId("all");
            }
        }
        return createdChartDefinition;
    }

    public void setCreatedChartDefinition(ChartDefinition createdChartDefinition)
    {
        this.createdChartDefinition = createdChartDefinition;
    }

    public ConfigurableChartRenderer getRenderer()
    {
        return renderer;
    }

    public void setRenderer(ConfigurableChartRenderer renderer)
    {
        this.renderer = renderer;
    }

    private boolean isGlobalDashboard()
    {
        // The presence of a portlet id alone decides the mode; the three-argument constructor
        // passes null.
        return portletId != null;
    }

}
