/*
 * Shows raised alerts in a paged grid with checkboxes, fetching each page from the alert service,
 * and limits them to one server when one is given. doShowPage builds the RPC proxy, loader, store,
 * columns and toolbar, then loads the first page. The loader and grid stay null until then, so
 * loadAndRefresh does nothing before it runs, and the selection helpers are reached only through
 * buttons built there. Each remote call first gets an XSRF token through XSRFUtils and sets it on
 * the service before calling. Marking as read and deleting send the ids of the selected rows, and
 * on success they reload the current page through the same loader.
 */
package com.garletia.console.client.alert;

import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.Format;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.garletia.console.XSRFUtils;
import com.garletia.console.alert.RaisedAlert;
import com.garletia.console.client.AlertsConstants;
import com.garletia.mmc.Server;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.AbstractFlowComposite;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.client.ui.panel.FullContentPanel;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * The raised alerts, newest first, a page at a time: all of them, or those of one server. Unread alerts are
 * shown in bold; the selected alerts can be marked as read or deleted.
 */
public class RaisedAlertsListPanel extends AbstractFlowComposite
{
    /**
     * Rows per page. Both the paging toolbar and the first load use it, so they agree on page
     * boundaries: page 2 starts at offset 25.
     */
    public static final int PAGE_SIZE = 25;

    /**
     * Localized button labels and panel heading, created through GWT deferred binding.
     */
    private static final AlertsConstants alertsConstants = GWT.create(AlertsConstants.class);

    private final ErrorPanel errorPanel;
    private final RemoteAlertServiceAsync alertService;
    /**
     * Server whose alerts are shown, or null for all of them. A null server also adds a server
     * column and wraps the grid in a panel with a heading.
     */
    private final Server server;

    /**
     * Created in doShowPage and null before that, which loadAndRefresh checks.
     */
    private BasePagingLoader<PagingLoadResult<BeanModel>> loader;
    private Grid<BeanModel> grid;

    public RaisedAlertsListPanel(ErrorPanel errorPanel, AlertModule alertModule)
    {
        // Delegates with a null server, which gives the all-alerts view.
        this(errorPanel, alertModule, null);
    }

    /**
     * @param server the server whose alerts are shown; null for all alerts
     */
    public RaisedAlertsListPanel(ErrorPanel errorPanel, AlertModule alertModule, Server server)
    {
        super();
        this.errorPanel = errorPanel;
        // The service is taken once here, and its XSRF token is replaced before each call.
        this.alertService = alertModule.getAlertService();
        this.server = server;
    }

    @Override
    public void doShowPage()
    {
        super.doShowPage();

        // The loader calls this proxy for each page. It turns the loader's offset and limit into a
        // getRaisedAlerts call and passes the loader's own callback through, so the result goes
        // straight back to the loader.
        RpcProxy<PagingLoadResult<RaisedAlert>> proxy = new RpcProxy<PagingLoadResult<RaisedAlert>>()
        {
            @Override
            protected void load(final Object loadConfig, final AsyncCallback<PagingLoadResult<RaisedAlert>> callback)
            {
                // A BasePagingLoader passes a PagingLoadConfig. Offset and limit follow the
                // toolbar's page, so page 3 gives offset 50 and limit 25.
                final PagingLoadConfig config = (PagingLoadConfig) loadConfig;
                XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
                {
                    public void onSuccess(XsrfToken xsrfToken)
                    {
                        ((HasRpcToken) alertService).setRpcToken(xsrfToken);
                        // A null server id asks for the raised alerts of all servers, which
                        // matches the service's contract.
                        alertService.getRaisedAlerts(server == null ? null : server.getId(),
                                                     config.getOffset(), config.getLimit(), callback);
                    }
                });
            }
        };
        // BeanModelReader wraps each RaisedAlert in a BeanModel, so renderers can call getBean()
        // and read cells by property name through model.get.
        loader = new BasePagingLoader<PagingLoadResult<BeanModel>>(proxy, new BeanModelReader());
        ListStore<BeanModel> store = new ListStore<BeanModel>(loader);

        PagingToolBar pagingToolBar = new PagingToolBar(PAGE_SIZE);
        // Binding the toolbar to the loader makes page changes reload through the proxy and keeps
        // the page display in step with what was loaded.
        pagingToolBar.bind(loader);

        // One selection model serves three roles: it supplies the first, checkbox column here, and
        // below it becomes both the grid's selection model and one of its plugins.
        CheckBoxSelectionModel<BeanModel> selectionModel = new CheckBoxSelectionModel<BeanModel>();
        List<ColumnConfig> columns = new ArrayList<ColumnConfig>();
        columns.add(selectionModel.getColumn());

        ColumnConfig severity = new ColumnConfig("severity", AlertHeader.SEVERITY.getName(), 60);
        severity.setRenderer(new GridCellRenderer<BeanModel>()
        {
            public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
                                 ListStore<BeanModel> store, Grid<BeanModel> grid)
            {
                RaisedAlert alert = model.getBean();
                // Alerts with no severity get an empty cell instead of an icon.
                return alert.getSeverity() == null ? "" : AlertModule.getAlertSeverityIcon(alert.getSeverity().name());
            }
        });
        columns.add(severity);

        // Shared by the text columns. Null values become an empty cell, and rows of unread alerts
        // are wrapped in bold.
        GridCellRenderer<BeanModel> boldIfUnread = new GridCellRenderer<BeanModel>()
        {
            public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
                                 ListStore<BeanModel> store, Grid<BeanModel> grid)
            {
                RaisedAlert alert = model.getBean();
                Object value = model.get(property);
                // The value is HTML-encoded before the <b> tags are added, so text such as "<x>"
                // shows literally while the bold tags still take effect.
                String text = value == null ? "" : Format.htmlEncode(String.valueOf(value));
                return alert.isRead() ? text : "<b>" + text + "</b>";
            }
        };

        ColumnConfig date = new ColumnConfig("timestamp", AlertHeader.DATE.getName(), 150);
        date.setRenderer(new GridCellRenderer<BeanModel>()
        {
            public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
                                 ListStore<BeanModel> store, Grid<BeanModel> grid)
            {
                RaisedAlert alert = model.getBean();
                // The timestamp is taken as milliseconds since the epoch and shown in the locale's
                // medium date-time format.
                return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_TIME_MEDIUM)
                                     .format(new Date(alert.getTimestamp()));
            }
        });
        columns.add(date);

        ColumnConfig name = new ColumnConfig("name", AlertHeader.NAME.getName(), 200);
        name.setRenderer(boldIfUnread);
        columns.add(name);

        // The server column is added only in the all-servers view, where rows can come from
        // different servers.
        if (server == null)
        {
            ColumnConfig serverName = new ColumnConfig("serverName", AlertHeader.SERVER.getName(), 150);
            serverName.setRenderer(boldIfUnread);
            columns.add(serverName);
        }

        ColumnConfig summary = new ColumnConfig("summary", AlertHeader.SUMMARY.getName(), 350);
        summary.setRenderer(boldIfUnread);
        columns.add(summary);

        grid = new BasicGrid<BeanModel>(store, new ColumnModel(columns));
        grid.setId("RAISED_ALERTS_GRID_ID");
        grid.setSelectionModel(selectionModel);
        grid.addPlugin(selectionModel);
        // The summary column takes whatever width the fixed-width columns leave.
        grid.setAutoExpandColumn("summary");

        ToolbarButtonBar toolbar = new ToolbarButtonBar();
        // The fill item pushes the two buttons to the right end of the toolbar.
        toolbar.add(new FillToolItem());
        ToolbarButton markAsRead = new ToolbarButton(alertsConstants.markAsRead(),
            new SelectionListener<ToolbarButtonEvent>()
            {
                @Override
                public void componentSelected(ToolbarButtonEvent ce)
                {
                    markSelectedAsRead();
                }
            });
        toolbar.add(markAsRead);
        ToolbarButton delete = new ToolbarButton(alertsConstants.delete(),
            new SelectionListener<ToolbarButtonEvent>()
            {
                @Override
                public void componentSelected(ToolbarButtonEvent ce)
                {
                    deleteSelected();
                }
            });
        toolbar.add(delete);

        // The all-alerts view gets its own panel with a heading and the pager at the bottom. The
        // per-server view adds toolbar, grid and pager straight into the composite's panel.
        if (server == null)
        {
            FullContentPanel cp = new FullContentPanel();
            cp.setId("RAISED_ALERTS_PANEL_ID");
            cp.setHeadingHtml(alertsConstants.viewRaisedAlerts());
            cp.add(toolbar);
            cp.add(grid);
            cp.setBottomComponent(pagingToolBar);
            panel.add(cp);
        }
        else
        {
            panel.add(toolbar);
            panel.add(grid);
            panel.add(pagingToolBar);
        }

        // The first load starts at offset 0 and asks for a full page.
        loader.load(0, PAGE_SIZE);
    }

    /** Loads the current page again (new alerts were raised). */
    public void loadAndRefresh()
    {
        // Guards calls made before doShowPage has built the loader.
        if (loader != null)
        {
            // Called with no arguments, the loader reuses its current offset and limit, so the
            // page now on screen is fetched again, not the first page.
            loader.load();
        }
    }

    private String[] getSelectedIds()
    {
        // Reads the rows ticked in the checkbox column; with none ticked the result is an empty
        // array.
        List<BeanModel> selected = grid.getSelectionModel().getSelectedItems();
        String[] ids = new String[selected.size()];
        for (int i = 0; i < ids.length; i++)
        {
            // Each id comes from the RaisedAlert behind the row.
            ids[i] = ((RaisedAlert) selected.get(i).getBean()).getId();
        }
        return ids;
    }

    private void markSelectedAsRead()
    {
        final String[] ids = getSelectedIds();
        // With nothing selected, no remote call is made at all.
        if (ids.length == 0)
        {
            return;
        }
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
        {
            public void onSuccess(XsrfToken xsrfToken)
            {
                ((HasRpcToken) alertService).setRpcToken(xsrfToken);
                alertService.markRaisedAlertsAsRead(ids, new AbstractCallback<Void>(errorPanel)
                {
                    @Override
                    public void onCallSuccess(Void result)
                    {
                        // The grid is not changed locally; reloading the page is what drops the
                        // bold style from the rows just marked.
                        loadAndRefresh();
                    }
                });
            }
        });
    }

    private void deleteSelected()
    {
        final String[] ids = getSelectedIds();
        if (ids.length == 0)
        {
            // As in markSelectedAsRead, an empty selection makes no call.
            return;
        }
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
        {
            public void onSuccess(XsrfToken xsrfToken)
            {
                ((HasRpcToken) alertService).setRpcToken(xsrfToken);
                // Same order as marking as read: the token is set first, then the call is made.
                alertService.deleteRaisedAlerts(ids, new AbstractCallback<Void>(errorPanel)
                {
                    @Override
                    public void onCallSuccess(Void result)
                    {
                        // The reload drops the deleted rows, and rows from the next page may move
                        // up to fill the current one.
                        loadAndRefresh();
                    }
                });
            }
        });
    }
}
