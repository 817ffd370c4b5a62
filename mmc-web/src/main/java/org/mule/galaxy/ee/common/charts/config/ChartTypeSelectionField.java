/*
 * Builds a form field that lists chart definitions in a grid. It has an add button that opens a
 * configuration dialog and a delete column that drops rows. render() must run first, because it
 * creates the store and the removed-id list that the click handler, the dialog and both getters
 * share. A new definition enters the store only after the dialog's renderer validates and no
 * stored chart has the same name, destination type and destination id. Deleted rows that carry an
 * id are collected, so callers can read them alongside the final store contents.
 */
package org.mule.galaxy.ee.common.charts.config;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.IconHelper;
import com.extjs.gxt.ui.client.widget.Dialog;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.grid.GridView;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.mule.galaxy.ee.common.charts.ChartDefinitionType;
import org.mule.galaxy.ee.common.charts.ChartUtil;
import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.ee.common.util.CommonUIUtil;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;

/**
 * This widget shows a grid which contains all the defined charts and allows attaching new charts of the passed
 * definition types.
 */
public class ChartTypeSelectionField
{

    /**
     * Passed to the configuration panel for new charts; it also decides whether the grid shows a
     * node column.
     */
    private ServerTypeDestination serverTypeDestination;

    /**
     * Null when the four-argument constructor is used; it is only passed through to the
     * configuration panel.
     */
    private String portletId;

    /**
     * Created by render, so getChartStore returns null before the first render.
     */
    private ListStore<BeanModel> chartStore;

    /**
     * Initial rows, loaded into the store on each render; this class never adds to or removes from
     * the list itself.
     */
    private List<ChartDefinition> chartDefinitions;

    private ChartConfigurationFactory chartConfigFactory;

    /**
     * Ids of deleted rows, rebuilt empty on each render.
     */
    private List<String> removedChartDefinitions;

    /**
     * Shared factory that wraps ChartDefinition beans as BeanModel rows for the store and grid.
     */
    private static final BeanModelFactory chartDefFactory = BeanModelLookup.get().getFactory(ChartDefinition.class);

    private Collection<ChartDefinitionType> chartTypes;

    public ChartTypeSelectionField(ChartConfigurationFactory chartConfigFactory,
                                   List<ChartDefinition> chartDefinitions,
                                   Collection<ChartDefinitionType> chartTypes,
                                   ServerTypeDestination serverTypeDestination,
                                   String portletId)
    {
        this.chartConfigFactory = chartConfigFactory;
        this.chartDefinitions = chartDefinitions;
        this.chartTypes = chartTypes;
        this.serverTypeDestination = serverTypeDestination;
        this.portletId = portletId;
    }

    public ChartTypeSelectionField(ChartConfigurationFactory chartConfigFactory,
                                   List<ChartDefinition> chartDefinitions,
                                   Collection<ChartDefinitionType> chartTypes,
                                   ServerTypeDestination serverTypeDestination)
    {
        // Delegates with a null portlet id.
        this(chartConfigFactory, chartDefinitions, chartTypes, serverTypeDestination, null);
    }

    public AdapterField render()
    {
        // Both collections are recreated here, so calling render again discards earlier additions
        // and removals and starts over from chartDefinitions.
        removedChartDefinitions = new ArrayList<String>();

        chartStore = new ListStore<BeanModel>();
        // Lets the store react to property changes on its models, so the grid shows edits without
        // the rows being re-added.
        chartStore.setMonitorChanges(true);
        chartStore.add(chartDefFactory.createModel(chartDefinitions));

        Button addChartButton = new Button("Add New Chart Type");
        addChartButton.setIcon(IconHelper.create("images/add.gif"));
        addChartButton.addSelectionListener(new SelectionListener<ButtonEvent>()
        {
            @Override
            public void componentSelected(ButtonEvent ce)
            {
                displayChartPopup();
            }
        });

        LayoutContainer chartContainer = new LayoutContainer();
        chartContainer.add((Widget) addChartButton);

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        // The node column appears only for cluster destinations, and its presence shifts the
        // delete column's index.
        if (serverTypeDestination.isCluster())
        {
            ColumnConfig nodeName = new ColumnConfig("serverTypeDestination.name", "Node", 100);

            nodeName.setRenderer(new GridCellRenderer<BeanModel>()
            {
                @Override
                public Object render(BeanModel model, String property, 
                                     ColumnData config, int rowIndex, int colIndex, 
                                     ListStore<BeanModel> serverListStore, 
                                     Grid<BeanModel> serverGrid)
                {
                    // Both text columns show the chart's configuration options as a quick tip over
                    // the cell value.
                    ChartDefinition cd = (ChartDefinition) ((BeanModel) model).getBean();
                    String options = ChartUtil.viewableConfigOptions(cd.getConfiguration());
                    return CommonUIUtil.quickTip(options, (String) ((BeanModel) model).get(property));
                }
            });
            configs.add(nodeName);
        }

        ColumnConfig name = new ColumnConfig("name", "Name", 175);
        name.setRenderer(new GridCellRenderer<BeanModel>()
        {
            @Override
            public Object render(BeanModel model, String property,
                                 ColumnData config, int rowIndex, int colIndex, 
                                 ListStore<BeanModel> serverListStore, 
                                 Grid<BeanModel> serverGrid)
            {
                ChartDefinition cd = (ChartDefinition) ((BeanModel) model).getBean();
                String options = ChartUtil.viewableConfigOptions(cd.getConfiguration());
                return CommonUIUtil.quickTip(options, (String) ((BeanModel) model).get(property));
            }
        });
        configs.add(name);

        ColumnConfig deleteConfig = new ColumnConfig("action", "", 25);
        deleteConfig.setRenderer(new GridCellRenderer<ModelData>()
        {
            @Override
            public Object render(ModelData model, String property, ColumnData config, int rowIndex, int colIndex, 
                                 ListStore<ModelData> store, Grid<ModelData> grid)
            {
                // Every row gets the same delete icon; the removal itself happens in the CellClick
                // listener, not here.
                return new Image("images/delete_config.gif");
            }
        });
        configs.add(deleteConfig);

        ColumnModel cm = new ColumnModel(configs);
        BasicGrid<BeanModel> grid = new BasicGrid<BeanModel>(chartStore, cm);
        GridView view = new GridView()
        {
            @Override
            protected void initElements()
            {
                super.initElements();
                // The scroller exists only after super.initElements, so the style is added
                // afterwards.
                getScroller().addStyleName("chart-list-scroller");
            }
        };
        grid.setView(view);
        // The name column takes up whatever width the fixed-width columns leave.
        grid.setAutoExpandColumn("name");
        grid.setHideHeaders(true);

        grid.addListener(Events.CellClick, new Listener<BaseEvent>()
        {
            public void handleEvent(BaseEvent be)
            {
                GridEvent<?> ge = (GridEvent<?>) be;

                // a click on the delete column removes the chart
                if (ge.getColIndex() == configs.indexOf(deleteConfig))
                {
                    BeanModel data = chartStore.getAt(ge.getRowIndex());
                    chartStore.remove(data);
                    // Only rows with an id are recorded as removed; rows without one just leave
                    // the store.
                    if (data.get("id") != null)
                    {
                        getRemovedChartDefinitions().add(data.get("id"));
                    }
                }
            }
        });
        // Without this, the quick tip markup returned by the renderers would not show.
        grid.enableQuickTip();

        chartContainer.add(grid, WidgetHelper.colspan(3));

        AdapterField fieldAdapter = new AdapterField(chartContainer);
        // The label comes from getFieldLabel, so a subclass can change it.
        fieldAdapter.setFieldLabel(getFieldLabel());

        return fieldAdapter;
    }

    private void displayChartPopup()
    {
        // Each opening of the dialog builds a new panel.
        final ChartTypeRendererConfigurationPanel browser = new ChartTypeRendererConfigurationPanel(chartConfigFactory, chartTypes, serverTypeDestination, portletId);

        // hide is overridden so that OK closes the dialog only after the new chart is accepted;
        // any other way of closing goes straight through.
        final Dialog chartBrowserDialog = new Dialog()
        {
            @Override
            public void hide(Button buttonPressed)
            {
                Button okButton = getButtonById(Dialog.OK);
                // Cancel, or a hide with no button, closes at once without validation.
                if (buttonPressed == null || !((Object)buttonPressed).equals(okButton))
                {
                    super.hide(buttonPressed);
                    return;
                }

                // With no renderer, or when validation fails, the method returns without
                // super.hide, so the dialog stays open for correction.
                if (browser.getRenderer() != null && browser.getRenderer().validate())
                {
                    // The configuration is saved into the created definition before the duplicate
                    // check reads its name and destination.
                    browser.getRenderer().saveConfiguration();
                    ChartDefinition chartDefinition = browser.getCreatedChartDefinition();

                    // A duplicate is flagged on the name field and the dialog stays open;
                    // otherwise the row is added and the dialog closes.
                    if (isChartDefinitionDefined(chartDefinition))
                    {
                        browser.getRenderer().invalidateName("Name must be unique");
                    }
                    else
                    {
                        chartStore.add(chartDefFactory.createModel(chartDefinition));
                        super.hide(buttonPressed);
                    }
                }
            }
        };
        chartBrowserDialog.setLayout(new FitLayout());
        chartBrowserDialog.setHeadingHtml("Chart Type Configuration");
        // Makes the OK and Cancel clicks go through hide(Button), where the override above
        // intercepts OK.
        chartBrowserDialog.setHideOnButtonClick(true);
        chartBrowserDialog.setMinHeight(400);
        chartBrowserDialog.setMinHeight(400);
        chartBrowserDialog.setWidth(500);
        chartBrowserDialog.setButtons(Dialog.OKCANCEL);
        chartBrowserDialog.setScrollMode(Style.Scroll.AUTO);
        chartBrowserDialog.setBodyStyle("background:#FFF;");
        chartBrowserDialog.add(browser);
        chartBrowserDialog.show();
    }

    /**
     * Scans every stored row and reports a match when the name, destination type and destination
     * id are all equal. For example, a second chart named CPU with the same destination type and
     * id returns true, while the same name with a different id returns false. Stored beans are
     * expected to have a name and a destination.
     */
    protected boolean isChartDefinitionDefined(ChartDefinition chartDefinition)
    {
        for (BeanModel model : chartStore.getModels())
        {
            ChartDefinition bean = (ChartDefinition) model.getBean();
            ServerTypeDestination beanDestination = bean.getServerTypeDestination();

            if (bean.getName().equals(chartDefinition.getName())
                    && beanDestination.getDestinationType().equals(chartDefinition.getServerTypeDestination().getDestinationType())
                    && beanDestination.getId().equals(chartDefinition.getServerTypeDestination().getId()))
            {
                return true;
            }
        }
        return false;
    }

    protected String getFieldLabel()
    {
        return "Active Charts";
    }

    public ListStore<BeanModel> getChartStore()
    {
        return chartStore;
    }

    /**
     * Null until render; after editing, callers read it to learn which charts that had an id were
     * removed.
     */
    public List<String> getRemovedChartDefinitions()
    {
        return removedChartDefinitions;
    }
}
