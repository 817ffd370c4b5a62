package com.garletia.console.client.alert;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.store.Store;
import com.extjs.gxt.ui.client.widget.Dialog;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.garletia.console.XSRFUtils;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDefinitionType;
import com.garletia.console.client.AlertsConstants;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.field.SearchStoreFilterField;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.AbstractFlowComposite;
import org.mule.galaxy.web.client.ui.panel.FullContentPanel;
import org.mule.galaxy.web.client.ui.panel.InlineHelpPanel;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.client.ui.renderer.FauxLinkRenderer;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * The alert definitions ("alerts-manage"): name, type, severity, what they watch and whether they are
 * active. The selected definitions can be activated, disabled or deleted.
 */
public class AlertDefinitionListPanel extends AbstractFlowComposite
{
    private static final AlertsConstants alertsConstants = AlertModule.getAlertsConstants();
    /**
     * Wraps AlertDefinition beans as BeanModels for the grid store.
     */
    private static final BeanModelFactory ALERT_FACTORY = BeanModelLookup.get().getFactory(AlertDefinition.class);

    private final AlertMenuPanel menuPanel;
    private final AlertModule alertModule;
    private final RemoteAlertServiceAsync alertService;

    private ListStore<BeanModel> store;
    private Grid<BeanModel> grid;

    public AlertDefinitionListPanel(AlertMenuPanel menuPanel)
    {
        this.menuPanel = menuPanel;
        this.alertModule = menuPanel.getAlertModule();
        this.alertService = alertModule.getAlertService();
    }

    @Override
    public void doShowPage()
    {
        super.doShowPage();

        FullContentPanel cp = new FullContentPanel();
        cp.setId("ALERT_DEFINITION_PANEL_ID");
        cp.setHeading(alertsConstants.alertDefinitions());
        InlineHelpPanel help = new InlineHelpPanel(alertsConstants.tip());
        help.setId("ALERT_DEFINITION_PANEL_HELP_ID");
        cp.setTopComponent(help);

        // A new store is created on every show; the filter and the grid both bind to it.
        store = new ListStore<BeanModel>();

        ToolbarButtonBar toolbar = new ToolbarButtonBar();
        toolbar.setId("ALERT_DEFINITION_TOOLBAR_ID");
        SearchStoreFilterField<BeanModel> filter = new SearchStoreFilterField<BeanModel>()
        {
            @Override
            protected boolean doSelect(Store<BeanModel> store, BeanModel parent, BeanModel record, String property,
                                       String filter)
            {
                // Matching is a case-insensitive substring test on the name, the type's display
                // name or the joined destination names. The filter text is lowercased here once.
                String text = filter.toLowerCase();
                AlertDefinition alert = record.getBean();
                return contains(alert.getName(), text) || contains(getTypeName(alert), text)
                       || contains(getDestinationNames(alert), text);
            }
        };
        filter.setId("ALERT_DEFINITION_PANEL_SEARCH_ID");
        filter.bind(store);
        toolbar.add(filter);
        toolbar.add(new FillToolItem());

        // Each button asks for confirmation, runs the action on the checked definitions, and then
        // reloads the list.
        toolbar.add(createSelectionButton(alertsConstants.activate(), alertsConstants.activateAlertDefinitionsPrompt(),
            new Action()
            {
                public void run(List<String> ids, AsyncCallback<Void> callback)
                {
                    alertService.activateAlerts(ids, callback);
                }
            }));
        toolbar.add(createSelectionButton(alertsConstants.disable(), alertsConstants.disableAlertDefinitionsPrompt(),
            new Action()
            {
                public void run(List<String> ids, AsyncCallback<Void> callback)
                {
                    alertService.disableAlerts(ids, callback);
                }
            }));
        toolbar.add(createSelectionButton(alertsConstants.deleteAlert(), alertsConstants.deleteAlertDefinitionsPrompt(),
            new Action()
            {
                public void run(List<String> ids, AsyncCallback<Void> callback)
                {
                    alertService.deleteAlertDefinitions(ids, callback);
                }
            }));

        ToolbarButton newAlert = WidgetHelper.createToolbarHistoryButton(alertsConstants.newAlert(),
            "alerts-manage/new", "", alertsConstants.createANewAlert());
        newAlert.setId("ALERT_DEFINITION_PANEL_BUTTON_NEW_ID");
        toolbar.add(newAlert);
        cp.add(toolbar);

        CheckBoxSelectionModel<BeanModel> selectionModel = new CheckBoxSelectionModel<BeanModel>();
        List<ColumnConfig> columns = new ArrayList<ColumnConfig>();
        // The checkbox column is column 0, so name is column 1. The CellClick handler relies on
        // that index.
        columns.add(selectionModel.getColumn());

        ColumnConfig name = new ColumnConfig("name", AlertHeader.NAME.getName(), 200);
        name.setRenderer(new FauxLinkRenderer());
        columns.add(name);

        ColumnConfig type = new ColumnConfig("type", AlertHeader.TYPE.getName(), 150);
        type.setRenderer(new GridCellRenderer<BeanModel>()
        {
            public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
                                 ListStore<BeanModel> store, Grid<BeanModel> grid)
            {
                return getTypeName((AlertDefinition) model.getBean());
            }
        });
        columns.add(type);

        ColumnConfig severity = new ColumnConfig("severity", AlertHeader.SEVERITY.getName(), 60);
        severity.setRenderer(new GridCellRenderer<BeanModel>()
        {
            public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
                                 ListStore<BeanModel> store, Grid<BeanModel> grid)
            {
                AlertDefinition alert = model.getBean();
                // A definition without a severity shows an empty cell instead of an icon.
                return alert.getSeverity() == null ? "" : AlertModule.getAlertSeverityIcon(alert.getSeverity().name());
            }
        });
        columns.add(severity);

        ColumnConfig destinations = new ColumnConfig("serverTypeDestinations", AlertHeader.SERVER_OR_GROUP.getName(), 200);
        destinations.setRenderer(new GridCellRenderer<BeanModel>()
        {
            public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
                                 ListStore<BeanModel> store, Grid<BeanModel> grid)
            {
                return getDestinationNames((AlertDefinition) model.getBean());
            }
        });
        columns.add(destinations);

        ColumnConfig status = new ColumnConfig("active", AlertHeader.STATUS.getName(), 80);
        status.setRenderer(new GridCellRenderer<BeanModel>()
        {
            public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
                                 ListStore<BeanModel> store, Grid<BeanModel> grid)
            {
                AlertDefinition alert = model.getBean();
                return (alert.isActive() ? AlertStatus.ACTIVE : AlertStatus.DISABLED).getName();
            }
        });
        columns.add(status);

        grid = new BasicGrid<BeanModel>(store, new ColumnModel(columns));
        grid.setId("ALERT_DEFINITION_PANEL_GRID_ID");
        grid.setSelectionModel(selectionModel);
        grid.addPlugin(selectionModel);
        // This must match the id of the destinations column, which takes up the remaining width.
        grid.setAutoExpandColumn("serverTypeDestinations");
        grid.addListener(Events.CellClick, new Listener<BaseEvent>()
        {
            public void handleEvent(BaseEvent be)
            {
                GridEvent<?> ge = (GridEvent<?>) be;
                // Only clicks on the name column open the definition. Inserting or moving columns
                // before it means this index must change too.
                if (ge.getColIndex() == 1)
                {
                    AlertDefinition alert = store.getAt(ge.getRowIndex()).getBean();
                    History.newItem("alerts-manage/" + alert.getId());
                }
            }
        });
        cp.add(grid);
        panel.add(cp);

        // Loading comes last so the results land in the store the grid and the filter are already
        // bound to.
        load();
    }

    private void load()
    {
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
        {
            public void onSuccess(XsrfToken xsrfToken)
            {
                ((HasRpcToken) alertService).setRpcToken(xsrfToken);
                alertService.getAlertDefinitions(new AbstractCallback<List<AlertDefinition>>(menuPanel)
                {
                    @Override
                    protected void onCallSuccess(List<AlertDefinition> alerts)
                    {
                        // The old rows are cleared first so that reloading after an action
                        // replaces rows instead of duplicating them.
                        store.removeAll();
                        store.add(ALERT_FACTORY.createModel(alerts));
                    }
                });
            }
        });
    }

    /** What a toolbar button does to the selected definitions. */
    private interface Action
    {
        void run(List<String> ids, AsyncCallback<Void> callback);
    }

    /**
     * A button that, once the user confirms, runs the action on the selected definitions and lists them again.
     */
    private ToolbarButton createSelectionButton(String text, final String prompt, final Action action)
    {
        return new ToolbarButton(text, new SelectionListener<ToolbarButtonEvent>()
        {
            @Override
            public void componentSelected(ToolbarButtonEvent ce)
            {
                // The ids are taken before the prompt, so changing the selection while the dialog
                // is open does not change what is acted on.
                final List<String> ids = getSelectedIds();
                // With nothing selected there is no prompt and no call.
                if (ids.isEmpty())
                {
                    return;
                }
                MessageBox.confirm(alertsConstants.confirm(), prompt, new Listener<MessageBoxEvent>()
                {
                    public void handleEvent(MessageBoxEvent be)
                    {
                        Button button = be.getButtonClicked();
                        // Only an explicit Yes runs the action; any other way of closing the
                        // dialog does nothing.
                        if (button != null && Dialog.YES.equals(button.getItemId()))
                        {
                            run(action, ids);
                        }
                    }
                });
            }
        });
    }

    private void run(final Action action, final List<String> ids)
    {
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
        {
            public void onSuccess(XsrfToken xsrfToken)
            {
                ((HasRpcToken) alertService).setRpcToken(xsrfToken);
                action.run(ids, new AbstractCallback<Void>(menuPanel)
                {
                    @Override
                    protected void onCallSuccess(Void result)
                    {
                        // The list is reloaded only on success. Failures go to AbstractCallback,
                        // and the rows are left as they were.
                        load();
                    }
                });
            }
        });
    }

    private List<String> getSelectedIds()
    {
        List<String> ids = new ArrayList<String>();
        for (BeanModel model : grid.getSelectionModel().getSelectedItems())
        {
            ids.add(((AlertDefinition) model.getBean()).getId());
        }
        return ids;
    }

    private String getTypeName(AlertDefinition alert)
    {
        AlertTypeRendererFactory factory = alertModule.getAlertTypeRendererFactory();
        // Without a factory or a type id, or for a type the factory does not know, the raw type id
        // is shown. That id may itself be null.
        AlertDefinitionType type = factory == null || alert.getType() == null ? null : factory.getType(alert.getType());
        return type != null ? type.getName() : alert.getType();
    }

    private static String getDestinationNames(AlertDefinition alert)
    {
        StringBuilder sb = new StringBuilder();
        if (alert.getServerTypeDestinations() != null)
        {
            for (ServerTypeDestination destination : alert.getServerTypeDestinations())
            {
                if (sb.length() > 0)
                {
                    sb.append(", ");
                }
                // A destination without a name is shown by its id. For example, names "A" and null
                // with id "g2" give "A, g2".
                sb.append(destination.getName() != null ? destination.getName() : destination.getId());
            }
        }
        return sb.toString();
    }

    private static boolean contains(String value, String text)
    {
        // Null values never match. The text must already be lowercase, because only the value is
        // lowercased here.
        return value != null && value.toLowerCase().indexOf(text) != -1;
    }
}
