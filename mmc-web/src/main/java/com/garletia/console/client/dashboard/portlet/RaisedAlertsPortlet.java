/*
 * Builds a dashboard portlet that shows four alert counters above a grid of the latest alerts, and
 * fills both from one remote call. getRenderPanel creates the labels, the store and the grid, then
 * calls doRefresh once itself. doRefresh returns at once while the store is still null, so a
 * refresh requested before rendering does nothing. Each refresh first obtains an XSRF token and
 * sets it on the alert service, then asks for ALERTS_SHOWN alerts of the groups chosen in the
 * portlet definition; show copies the reply into the labels and the store.
 */
package com.garletia.console.client.dashboard.portlet;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.Format;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.ui.Label;
import com.garletia.console.XSRFUtils;
import com.garletia.console.alert.AlertPortletInfo;
import com.garletia.console.alert.AlertStatistics;
import com.garletia.console.alert.RaisedAlert;
import com.garletia.console.client.AbstractConsoleModule;
import com.garletia.console.client.DashboardConstants;
import com.garletia.console.client.alert.AlertModule;
import com.garletia.console.client.alert.RemoteAlertServiceAsync;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionType;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.ee.common.util.CommonUIUtil;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * The alerts raised on the servers of the configured groups (all servers when none is picked): how many there
 * are, how many are critical, fatal and unread, and the latest of them. Clicking the grid opens the alerts tab.
 */
public class RaisedAlertsPortlet extends AbstractGroupSupportDashboardPortlet implements GlobalDashboardPortlet
{
    /** How many of the latest alerts the portlet lists. */
    public static final int ALERTS_SHOWN = 10;

    /**
     * Messages interface made by GWT deferred binding; it supplies the column headers and the
     * counter captions.
     */
    private static final DashboardConstants dashboardConstants = GWT.create(DashboardConstants.class);
    /**
     * Wraps RaisedAlert beans as BeanModels so the grid columns can read severity, timestamp,
     * serverName and name by property name.
     */
    private static final BeanModelFactory ALERT_FACTORY = BeanModelLookup.get().getFactory(RaisedAlert.class);

    /**
     * The counter labels are created with the portlet but only get text when show receives
     * statistics, so they stay empty until the first reply arrives.
     */
    private final Label total = new Label();
    private final Label critical = new Label();
    private final Label fatal = new Label();
    private final Label unread = new Label();
    /**
     * Null until getRenderPanel runs; doRefresh takes a null store as the sign that the widgets do
     * not exist yet.
     */
    private ListStore<BeanModel> store;

    public RaisedAlertsPortlet(AbstractConsoleModule consoleModule, PortletDefinition portletDefinition,
                               PortletDefinitionType portletDefinitionType, String serverId)
    {
        super(consoleModule, portletDefinition, portletDefinitionType, serverId);
    }

    @Override
    protected ContentPanel getRenderPanel()
    {
        ContentPanel contentPanel = super.getRenderPanel();
        contentPanel.setId("RAISED_ALERTS_PORTLET_CONTENT_PANEL_ID");

        // The eight widgets added below form four caption/value pairs, in the order total,
        // critical, fatal, unread.
        LayoutContainer c = getTableDataContainer(8);
        c.add(WidgetHelper.leftColumnLabel(dashboardConstants.totalAlerts()));
        c.add(WidgetHelper.cellLabel(total, "RAISED_ALERTS_PORTLET_TOTAL_ID"));
        c.add(WidgetHelper.leftColumnLabel(dashboardConstants.critical()));
        c.add(WidgetHelper.cellLabel(critical, "RAISED_ALERTS_PORTLET_CRITICAL_ID"));
        c.add(WidgetHelper.leftColumnLabel(dashboardConstants.fatal()));
        c.add(WidgetHelper.cellLabel(fatal, "RAISED_ALERTS_PORTLET_FATAL_ID"));
        c.add(WidgetHelper.leftColumnLabel(dashboardConstants.unread()));
        c.add(WidgetHelper.cellLabel(unread, "RAISED_ALERTS_PORTLET_UNREAD_ID"));
        contentPanel.add(c);

        store = new ListStore<BeanModel>();
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

        // Icon-only column with an empty header, 30 pixels wide; an alert without a severity
        // renders as an empty cell, so name() is never called on null.
        ColumnConfig severity = new ColumnConfig("severity", "", 30);
        severity.setRenderer(new GridCellRenderer<BeanModel>()
        {
            public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
                                 ListStore<BeanModel> store, Grid<BeanModel> grid)
            {
                RaisedAlert alert = model.getBean();
                return alert.getSeverity() == null ? "" : AlertModule.getAlertSeverityIcon(alert.getSeverity().name());
            }
        });
        configs.add(severity);

        ColumnConfig date = new ColumnConfig("timestamp", dashboardConstants.date(), 130);
        date.setRenderer(new GridCellRenderer<BeanModel>()
        {
            public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
                                 ListStore<BeanModel> store, Grid<BeanModel> grid)
            {
                // When longToDate yields null for the timestamp, the cell shows NOT_AVAILABLE.
                String text = CommonUIUtil.longToDate(((RaisedAlert) model.getBean()).getTimestamp());
                return text == null ? NOT_AVAILABLE : text;
            }
        });
        configs.add(date);

        // Shared by the server and name columns. The value is HTML-encoded before it is placed in
        // the returned markup, and unread alerts are wrapped in <b>. A null value renders as an
        // empty cell.
        GridCellRenderer<BeanModel> boldIfUnread = new GridCellRenderer<BeanModel>()
        {
            public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
                                 ListStore<BeanModel> store, Grid<BeanModel> grid)
            {
                RaisedAlert alert = model.getBean();
                Object value = model.get(property);
                String text = value == null ? "" : Format.htmlEncode(String.valueOf(value));
                return alert.isRead() ? text : "<b>" + text + "</b>";
            }
        };
        ColumnConfig server = new ColumnConfig("serverName", dashboardConstants.server(), 100);
        server.setRenderer(boldIfUnread);
        configs.add(server);
        ColumnConfig name = new ColumnConfig("name", dashboardConstants.name(), 150);
        name.setRenderer(boldIfUnread);
        configs.add(name);

        grid = new BasicGrid<BeanModel>(store, new ColumnModel(configs));
        grid.setId("RAISED_ALERTS_PORTLET_GRID_ID");
        // The name column takes whatever width the fixed-width columns leave.
        grid.setAutoExpandColumn("name");
        // A click on any cell of any row goes to the full alert list through the history token,
        // not to the clicked alert.
        grid.addListener(Events.CellClick, new Listener<BaseEvent>()
        {
            public void handleEvent(BaseEvent be)
            {
                History.newItem("alerts/all");
            }
        });
        contentPanel.add(grid);

        // Loads data as soon as the store exists; without this call the portlet stays empty until
        // doRefresh is called again.
        doRefresh();
        return contentPanel;
    }

    @Override
    protected void doRefresh()
    {
        if (store == null)
        {
            return;
        }
        // Looked up on each refresh and held in a final local so the anonymous callbacks can use
        // it.
        final RemoteAlertServiceAsync alertService = getConsoleModule().getAlertModule().getAlertService();
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
        {
            public void onSuccess(XsrfToken xsrfToken)
            {
                ((HasRpcToken) alertService).setRpcToken(xsrfToken);
                // Group ids come from the portlet definition, so a change to the configured groups
                // takes effect on the next refresh; ALERTS_SHOWN and 0 are passed as is.
                alertService.getAlertPortletInfo(getServerGroupIds(getPortletDefinition()), ALERTS_SHOWN, 0,
                    new AbstractCallback<AlertPortletInfo>(RaisedAlertsPortlet.this)
                    {
                        @Override
                        protected void onCallSuccess(AlertPortletInfo info)
                        {
                            show(info);
                        }
                    });
            }
        });
    }

    /**
     * Statistics and alerts are applied independently. Missing statistics leave the labels at
     * their previous values, while the grid is cleared on every reply, so alerts from an older
     * reply never stay. A null page or null data leaves the grid empty.
     */
    private void show(AlertPortletInfo info)
    {
        AlertStatistics stats = info.getStatistics();
        if (stats != null)
        {
            total.setText(Long.toString(stats.getTotal()));
            critical.setText(Long.toString(stats.getCritical()));
            fatal.setText(Long.toString(stats.getFatal()));
            unread.setText(Long.toString(stats.getUnread()));
        }
        store.removeAll();
        if (info.getAlerts() != null && info.getAlerts().getData() != null)
        {
            store.add(ALERT_FACTORY.createModel(info.getAlerts().getData()));
        }
    }

    /**
     * A constant string, so the same permission is required whatever groups the portlet shows.
     */
    public String getRequiredPermission()
    {
        return "VIEW_ALERTS";
    }
}
