/*
 * Shows a server's runtime details as a two-column table of labels and values, fetched from the
 * remote MMC service each time the page is shown. doShowPage first obtains an XSRF token and sets
 * it on the module's shared service. It then asks for the server's runtime information, and when
 * the reply arrives the panel's content is replaced by the table that createTable builds. row adds
 * one label cell and one value cell per line, and bytes formats sizes, showing a dash for negative
 * ones.
 */
package com.garletia.mmc.client.servers.osresources;

import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.ui.Label;
import com.garletia.console.XSRFUtils;
import com.garletia.mmc.Server;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.servers.ServerMenuPanel;
import com.garletia.mmc.client.ui.ServerConstants;

import java.util.Date;

import org.mule.galaxy.ee.common.dto.RuntimeInformation;
import org.mule.galaxy.ee.common.util.CommonUIUtil;
import org.mule.galaxy.web.client.ui.panel.AbstractFlowComposite;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * The OS resources tab of a server: its operating system and JVM, physical memory and swap, the process's CPU
 * time, and the JVM's start time and uptime.
 */
public class OSResourcePanel extends AbstractFlowComposite {

    private final ServerMenuPanel menuPanel;
    private final Server server;
    private final ServerConstants constants;

    public OSResourcePanel(ServerMenuPanel menuPanel, Server server) {
        this.menuPanel = menuPanel;
        this.server = server;
        // Looked up once from the menu panel's module; supplies the localized row labels.
        this.constants = menuPanel.getMmcModule().getServerConstants();
    }

    @Override
    public void doShowPage() {
        // Runs the base page setup first; the table only appears later, when the asynchronous
        // reply arrives.
        super.doShowPage();

        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            public void onSuccess(XsrfToken xsrfToken) {
                RemoteMmcServiceAsync service = menuPanel.getMmcModule().getMmcService();
                ((HasRpcToken) service).setRpcToken(xsrfToken);
                service.listRuntimeInformation(server.getId(), new AbstractCallback<RuntimeInformation>(menuPanel) {
                    @Override
                    protected void onCallSuccess(RuntimeInformation info) {
                        // Clearing first means showing the page again replaces the old table
                        // instead of stacking a second one under it.
                        panel.clear();
                        panel.add(createTable(info));
                    }
                });
            }
        });
    }

    private LayoutContainer createTable(RuntimeInformation info) {
        // A two-column TableLayout fills cells left to right, two per row, so each row() call's
        // pair of adds forms one line; a single extra add would shift every following pair.
        LayoutContainer table = new LayoutContainer(new TableLayout(2));
        table.setStyleName("server-info-table");

        // Name and version are joined by one space, giving a value such as "Linux 3.10".
        row(table, constants.OS(), info.getOsName() + " " + info.getOsVersion());
        row(table, "JVM", info.getVmVendor());
        // The value reads "<free> <free label> / <total> <total label>", with each size passed
        // through bytes().
        row(table, constants.servers_Details_OSResources_OSMemory(),
            bytes(info.getFreePhysicalMemorySize()) + " " + constants.freeMemory() + " / "
            + bytes(info.getTotalPhysicalMemorySize()) + " " + constants.totalMemory());
        row(table, constants.servers_Details_OSResources_OSSwap(),
            bytes(info.getFreeSwapSpaceSize()) + " " + constants.freeSwap() + " / "
            + bytes(info.getTotalSwapSpaceSize()) + " " + constants.totalSwap());
        row(table, "Committed Virtual Memory", bytes(info.getCommittedVirtualMemorySize()));
        row(table, constants.servers_Details_OSResources_CPUUsage(),
            CommonUIUtil.processingTimeToString(info.getProcessCpuTime()));
        // The start time is taken as milliseconds since the epoch and formatted in the predefined
        // medium date-time pattern.
        row(table, constants.startTime(),
            DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_TIME_MEDIUM).format(new Date(info.getStartTime())));
        row(table, constants.upTime(), CommonUIUtil.timestampToDisplaySize(info.getUptime()));
        return table;
    }

    /**
     * A colon is appended to the label, so "JVM" is shown as "JVM:".
     */
    private static void row(LayoutContainer table, String label, String value) {
        table.add(WidgetHelper.leftColumnLabel(label + ":"));
        table.add(new Label(value));
    }

    /**
     * A negative size, such as -1, is shown as "-" instead of being formatted; zero and positive
     * values go to the formatter.
     */
    private static String bytes(long value) {
        return value < 0 ? "-" : CommonUIUtil.byteCountToDisplaySize(value);
    }
}
