/*
 * Shows the alerts page for one cluster as a dashboard panel: showPage clears the panel and adds a
 * single title label, with no toolbar and no rendered portlets. The module, cluster and error
 * panel passed to the constructor are only kept and exposed through getters.
 */
package com.garletia.mmc.client.cluster.alerts;

import com.extjs.gxt.ui.client.data.BaseListLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.garletia.console.client.AbstractConsoleModule;
import com.garletia.console.client.dashboard.portlet.AbstractDashboardPortlet;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.mmc.ClusterData;

import java.util.List;

import org.mule.galaxy.ee.common.panel.AbstractDashboardPanel;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.client.ui.store.ExtendedListStore;

public class ClusterAlertsPanel extends AbstractDashboardPanel {

    private BaseListLoader<ListLoadResult<?>> loader;
    private ExtendedListStore<BeanModel> store;

    private final AbstractConsoleModule consoleModule;
    private ClusterData cluster;
    private ErrorPanel errorPanel;

    public ClusterAlertsPanel(AbstractConsoleModule consoleModule, ClusterData cluster, ErrorPanel errorPanel) {
        this.consoleModule = consoleModule;
        this.cluster = cluster;
        this.errorPanel = errorPanel;
    }

    public AbstractConsoleModule getConsoleModule() {
        return consoleModule;
    }

    public ClusterData getCluster() {
        return cluster;
    }

    public ErrorPanel getErrorPanel() {
        return errorPanel;
    }

    @Override
    public void showPage(List<String> params) {
        // Clearing first means that repeated calls replace the label instead of adding another
        // one.
        panel.clear();

        LabelField clusterNameLabel = new LabelField();
        clusterNameLabel.setValue("Cluster Alerts (placeholder)");
        clusterNameLabel.setStyleName("field-title");
        panel.add(clusterNameLabel);
    }

    protected ToolBar createToolbar() {
        // No toolbar is built for this page.
        return null;
    }

    @Override
    protected int getRefreshInterval() {
        // The applications panel passes this same 60000 to a GWT Timer, where it means one minute.
        return 60000;
    }

    @Override
    protected AbstractDashboardPortlet getRenderedPortlet(
            PortletDefinition portletDef) {
        return null;
    }

}
