/*
 * Lists a server's threads in a grid and shows one thread's stack in a dialog on a double click.
 * doShowPage builds a toolbar with a Refresh button and the grid over the store field, then calls
 * load. Both that first call and each Refresh fetch the thread list and replace the store's
 * contents. showStack fetches one thread's stack by id and renders it as encoded HTML. Each remote
 * call first gets its own XSRF token, which service() sets on the module's shared service. Because
 * load fills the store field assigned in doShowPage, load must not run before doShowPage has.
 */
package com.garletia.mmc.client.servers.threads;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.Format;
import com.extjs.gxt.ui.client.widget.Dialog;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.ui.HTML;
import com.garletia.console.XSRFUtils;
import com.garletia.mmc.Server;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.servers.ServerMenuPanel;
import com.garletia.mmc.client.ui.ServerConstants;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.ee.common.dto.SunThread;
import org.mule.galaxy.ee.common.dto.ThreadStackElement;
import org.mule.galaxy.ee.common.dto.ThreadStackResult;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.AbstractFlowComposite;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * The threads tab of a server: its live threads with their state and counters; a double click shows a thread's
 * stack.
 */
public class ThreadListPanel extends AbstractFlowComposite {

    /**
     * Built once for the class; it wraps SunThread beans so the columns can read their properties
     * by name.
     */
    private static final BeanModelFactory THREAD_FACTORY = BeanModelLookup.get().getFactory(SunThread.class);

    private final ServerMenuPanel menuPanel;
    private final Server server;
    private final ServerConstants constants;
    /**
     * Not final because it is created in doShowPage; it is null until then, and load and the
     * renderers depend on it.
     */
    private ListStore<BeanModel> store;

    public ThreadListPanel(ServerMenuPanel menuPanel, Server server) {
        this.menuPanel = menuPanel;
        this.server = server;
        this.constants = menuPanel.getMmcModule().getServerConstants();
    }

    @Override
    public void doShowPage() {
        super.doShowPage();

        ToolBar toolbar = new ToolBar();
        // Refresh reruns the same fetch; the reply replaces the rows, so nothing accumulates.
        toolbar.add(new Button("Refresh", new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent ce) {
                load();
            }
        }));
        panel.add(toolbar);

        store = new ListStore<BeanModel>();
        List<ColumnConfig> columns = new ArrayList<ColumnConfig>();
        columns.add(new ColumnConfig("id", constants.servers_Details_Threads_IDCol(), 50));
        columns.add(new ColumnConfig("name", constants.servers_Details_Threads_NameCol(), 250));
        columns.add(new ColumnConfig("state", constants.servers_Details_Threads_StateCol(), 100));
        columns.add(new ColumnConfig("blockedCount", constants.servers_Details_Threads_BCCol(), 70));
        columns.add(new ColumnConfig("waitedCount", constants.servers_Details_Threads_WCCol(), 70));
        columns.add(new ColumnConfig("inNative", constants.servers_Details_Threads_InNativeCol(), 60));
        columns.add(new ColumnConfig("suspended", constants.servers_Details_Threads_SuspCol(), 70));
        // This column's value comes from the renderer below, not from a plain property lookup.
        ColumnConfig executionPoint = new ColumnConfig("executionPoint", constants.servers_Details_Threads_ExecPtCol(), 300);
        executionPoint.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
                                 ListStore<BeanModel> store, Grid<BeanModel> grid) {
                SunThread thread = model.getBean();
                // A null execution point shows as an empty cell. Otherwise its text is
                // HTML-encoded, so a string such as "<init>" shows as text instead of being read
                // as markup.
                return thread.getExecutionPoint() == null ? "" : Format.htmlEncode(thread.getExecutionPoint().toString());
            }
        });
        columns.add(executionPoint);

        BasicGrid<BeanModel> grid = new BasicGrid<BeanModel>(store, new ColumnModel(columns));
        grid.setId("SERVER_THREADS_GRID_ID");
        // The execution point column takes the width the fixed columns leave.
        grid.setAutoExpandColumn("executionPoint");
        grid.addListener(Events.RowDoubleClick, new Listener<GridEvent<BeanModel>>() {
            public void handleEvent(GridEvent<BeanModel> be) {
                SunThread thread = be.getModel().getBean();
                // The numeric id is passed on as text: id 42 becomes "42".
                showStack(String.valueOf(thread.getId()));
            }
        });
        panel.add(grid);

        load();
    }

    private void load() {
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            public void onSuccess(XsrfToken xsrfToken) {
                // Each load gets a new token before listing the threads.
                service(xsrfToken).listThreads(server.getId(), new AbstractCallback<List<SunThread>>(menuPanel) {
                    @Override
                    protected void onCallSuccess(List<SunThread> threads) {
                        // Emptying before adding means the reply replaces the previous list.
                        store.removeAll();
                        store.add(THREAD_FACTORY.createModel(threads));
                    }
                });
            }
        });
    }

    private void showStack(final String threadId) {
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            public void onSuccess(XsrfToken xsrfToken) {
                service(xsrfToken).getThreadStackResult(server.getId(), threadId,
                    new AbstractCallback<ThreadStackResult>(menuPanel) {
                        @Override
                        protected void onCallSuccess(ThreadStackResult result) {
                            // Builds one preformatted block with each frame on its own line,
                            // prefixed "at " and HTML-encoded. Two frames A and B give "<pre>at
                            // A\nat B\n</pre>", and an empty stack gives "<pre></pre>".
                            StringBuilder sb = new StringBuilder("<pre>");
                            for (ThreadStackElement element : result.getThreadStack()) {
                                sb.append("at ").append(Format.htmlEncode(element.toString())).append('\n');
                            }
                            sb.append("</pre>");
                            Dialog dialog = new Dialog();
                            // The thread name is encoded too, since the heading is set as HTML.
                            dialog.setHeadingHtml(Format.htmlEncode(result.getThreadName()));
                            dialog.setButtons(Dialog.CLOSE);
                            // The single Close button hides the dialog.
                            dialog.setHideOnButtonClick(true);
                            // Long stacks scroll inside the fixed 700 by 400 dialog.
                            dialog.setScrollMode(Style.Scroll.AUTO);
                            dialog.setSize(700, 400);
                            dialog.add(new HTML(sb.toString()));
                            dialog.show();
                        }
                    });
            }
        });
    }

    /**
     * Fetches the module's shared service, sets the given token on it and returns it. Every caller
     * invokes it inside a token callback, so each request goes out with the token just obtained.
     */
    private RemoteMmcServiceAsync service(XsrfToken xsrfToken) {
        RemoteMmcServiceAsync service = menuPanel.getMmcModule().getMmcService();
        ((HasRpcToken) service).setRpcToken(xsrfToken);
        return service;
    }
}
