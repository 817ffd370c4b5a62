/*
 * Starts the client application. It installs a handler that logs uncaught exceptions, then builds
 * and wires the tracking, alert and MMC modules. It sets the console shell's first page and its
 * help, feedback and support links, and finally hands the three modules to initialize. Order
 * matters where one module reads another: the alert module receives the MMC module's server
 * service, which getServerService creates on demand. One chart factory serves as both the image
 * factory and the configuration factory.
 */
package com.garletia.mmc.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.garletia.console.ConsoleGalaxy;
import com.garletia.console.client.alert.AlertModule;
import com.garletia.console.portlet.PortletDefinitionTypes;
import com.garletia.mmc.Server;
import com.garletia.mmc.client.alert.renderer.MmcAlertTypeRendererFactory;
import com.garletia.mmc.client.dashboard.portlet.MMCDashboardPortletFactory;
import com.garletia.mmc.client.dashboard.portlet.MMCPortletDefinitionTypes;
import com.garletia.mmc.client.tracking.TrackingModule;
import com.garletia.mmc.client.ui.MmcModuleConstants;
import com.garletia.mmc.client.ui.charts.MMCChartDefinitionTypes;
import com.garletia.mmc.client.ui.charts.MMCChartFactory;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mule.galaxy.ee.common.charts.ChartDefinitionTypes;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.web.client.GalaxyModule;
import org.mule.galaxy.web.client.ui.ExternalHyperlink;

public class MmcApplication implements EntryPoint {
    private static final Logger LOGGER = Logger.getLogger("com.garletia.mmc.client");
    private static final MmcModuleConstants mmcModuleMessages = GWT.create(MmcModuleConstants.class);

    public void onModuleLoad() {
        // Uncaught exceptions are logged at WARNING and are otherwise swallowed by this handler.
        GWT.setUncaughtExceptionHandler(new GWT.UncaughtExceptionHandler() {
            public void onUncaughtException(Throwable e) {
                if (LOGGER.isLoggable(Level.WARNING)) {
                    LOGGER.log(Level.WARNING, "Got uncaught exception", e);
                }
            }
        });
        TrackingModule trackingModule = new TrackingModule();
        AlertModule alertModule = new AlertModule();
        // ALERTS_TAB_INDEX is not reassigned by MmcModule.createPages, so this passes its default
        // of 5.
        alertModule.setTabIndex(MmcModule.ALERTS_TAB_INDEX);
        // Gives the alert module empty-id entries labelled with the localized none text, one each
        // for server, server group and destination.
        alertModule.setNullServer(new Server("", mmcModuleMessages.none()));
        alertModule.setNullServerGroup(new ServerGroup("", mmcModuleMessages.none()));
        alertModule.setNullServerTypeDestination(new ServerTypeDestination("", mmcModuleMessages.none()));
        alertModule.setServerClass(Server.class);
        // The MMC module is built after the alert module because its constructor takes the alert
        // module.
        MmcModule mmcModule = new MmcModule(alertModule);
        PortletDefinitionTypes portletDefinitionTypes = new MMCPortletDefinitionTypes();
        ChartDefinitionTypes chartDefinitionTypes = new MMCChartDefinitionTypes();
        mmcModule.setChartDefinitionTypes(chartDefinitionTypes);
        mmcModule.setDashboardPortletFactory(new MMCDashboardPortletFactory(mmcModule, portletDefinitionTypes, chartDefinitionTypes));
        // A single chart factory instance is registered in two roles, so image creation and
        // configuration creation share it.
        MMCChartFactory chartFactory = new MMCChartFactory( mmcModule);
        mmcModule.setChartImageFactory( chartFactory);
        mmcModule.setChartConfigurationFactory( chartFactory);
        // The renderer factory needs both modules, so it is set only after both exist.
        alertModule.setAlertTypeRendererFactory(new MmcAlertTypeRendererFactory(alertModule, mmcModule));
        // getServerService creates and exports the mmc.rpc proxy if it does not exist yet, so the
        // alert module and the MMC module share one proxy.
        alertModule.setServerService(mmcModule.getServerService());
        ConsoleGalaxy galaxy = new ConsoleGalaxy(false);
        // The first page is the dashboard history token, which matches the tab that MmcModule
        // creates at index 0.
        galaxy.setFirstPage( "dashboard");
        galaxy.setLogoHref("images/logo_main.gif");
        ExternalHyperlink helpLink = new ExternalHyperlink(mmcModuleMessages.help(), "http://docs.example/documentation/display/mmc/Home", "_new");
        helpLink.setToolTip(mmcModuleMessages.relatedHelp());
        galaxy.setHelpLink(helpLink);
        ExternalHyperlink feedbackLink = new ExternalHyperlink(mmcModuleMessages.feedback(), "mailto:feedback@contact.example?Subject=[Mule%20Enterprise%20Management%20Feedback]");
        feedbackLink.setStyleName("footer-link");
        galaxy.setFeedbackLink(feedbackLink);
        ExternalHyperlink supportLink = new ExternalHyperlink(mmcModuleMessages.support(), "http://support.example/support-login", "_new");
        supportLink.setStyleName("footer-link");
        galaxy.setSupportLink(supportLink);
        // initialize runs after every setter above, so each module is fully configured before it
        // is handed over, in the order mmc, tracking, alert.
        galaxy.initialize(Arrays.asList(new GalaxyModule[]{mmcModule, trackingModule, alertModule}));
        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.log(Level.INFO, "Initialized application");
        }
    }
}
