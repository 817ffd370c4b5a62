/*
 * Adds an alerts tab and page to the console when the user has the VIEW_ALERTS permission, and
 * holds the state that alert screens read back through this module. That state is the Galaxy
 * instance, a lazily built RPC proxy for the alert service, the notification handler, and the
 * renderer factory and server placeholders that callers set from outside. initialize stores galaxy
 * and, when permitted, the tab index and handler, so getters return null or 0 until it runs.
 * Static helpers supply the localized constants and messages and the severity icons.
 */
package com.garletia.console.client.alert;

import com.extjs.gxt.ui.client.util.Format;
import com.extjs.gxt.ui.client.widget.WidgetComponent;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.Image;
import com.garletia.console.client.AlertsConstants;
import com.garletia.console.client.AlertsMessages;
import com.garletia.console.client.ConsoleConstants;
import com.garletia.mmc.Server;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;

import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.web.client.Galaxy;
import org.mule.galaxy.web.client.GalaxyModule;
import org.mule.galaxy.web.client.PageManager;

public class AlertModule implements GalaxyModule
{

    /**
     * Set only by initialize; null before that call.
     */
    protected Galaxy galaxy;
    protected RemoteAlertServiceAsync alertService;
    private int tabIndex;
    private AlertNotificationHandler alertNotificationHandler;
    private AlertTypeRendererFactory alertTypeRendererFactory;

    // TODO the server related properties should not be known by this class -- check if they can be eliminated
    private RemoteMmcServiceAsync serverService;
    /**
     * These server placeholders and the class below come only from their setters and stay null
     * until something outside this class calls them.
     */
    private Server nullServer;
    private ServerGroup nullServerGroup;
    private ServerTypeDestination nullServerTypeDestination;
    private Class<?> serverClass;

    /**
     * GWT.create binds the localized interface implementations; being static, they are shared by
     * all instances and reachable through the static getters without a module.
     */
    private static final AlertsConstants alertsConstants = GWT.create(AlertsConstants.class);
    private static final AlertsMessages alertsMessages = GWT.create(AlertsMessages.class);
    /**
     * Unlike the two fields above, this one is per instance and only reachable through
     * getAlertConstants.
     */
    private final ConsoleConstants alertConstants = GWT.create(ConsoleConstants.class);


    public void initialize(final Galaxy galaxy)
    {
        this.galaxy = galaxy;

        // Without the permission no tab, page or handler is made, so getTabIndex returns 0 and
        // getAlertNotificationHandler returns null.
        if(galaxy.hasPermission("VIEW_ALERTS")) {
            PageManager pageManager = galaxy.getPageManager();
            // The int returned by createTab is kept so the page registered below and later
            // getTabIndex calls refer to the same tab.
            tabIndex = pageManager.createTab(alertsConstants.alerts(), "alerts/all", alertsConstants.tip(), "TAB_HEADER_ALERTS_ID");
            // The menu panel gets this module so it can reach the shared services and the galaxy.
            pageManager.createPageInfo("alerts", new AlertMenuPanel(this), tabIndex);

            alertNotificationHandler = new AlertNotificationHandler(galaxy, alertService);
        }
    }

    public RemoteAlertServiceAsync getAlertService()
    {
        // The proxy is created on the first call and the same instance is returned on every later
        // call.
        if(alertService == null) {
            alertService = GWT.create(RemoteAlertService.class);
            ServiceDefTarget target = (ServiceDefTarget) alertService;
            String baseUrl = GWT.getModuleBaseURL();
            // The path is relative to the module base URL: a base ending in "/console/" yields
            // "/console/../handler/alertService.rpc", one directory above the module.
            target.setServiceEntryPoint(baseUrl + "../handler/alertService.rpc");
        }

        return alertService;
    }

    public Galaxy getGalaxy()
    {
        return galaxy;
    }

    public void setTabIndex(int tabIndex)
    {
        this.tabIndex = tabIndex;
    }

    public int getTabIndex()
    {
        return tabIndex;
    }

    public AlertNotificationHandler getAlertNotificationHandler()
    {
        return alertNotificationHandler;
    }

    /**
     * The severity name picks both the image and the tooltip: "CRITICAL" gives
     * images/alerts/critical.png with the tooltip from Format.capitalize; a null severity throws
     * NullPointerException at toLowerCase.
     */
    public static WidgetComponent getAlertSeverityIcon(String severity)
    {
        Image i = new Image();
        i.setUrl("images/alerts/" + severity.toLowerCase() + ".png");
        WidgetComponent wc = new WidgetComponent(i);
        wc.setToolTip(Format.capitalize(severity));

        return wc;
    }

    public AlertTypeRendererFactory getAlertTypeRendererFactory()
    {
        return alertTypeRendererFactory;
    }

    public void setAlertTypeRendererFactory(AlertTypeRendererFactory alertTypeRendererFactory)
    {
        this.alertTypeRendererFactory = alertTypeRendererFactory;
    }

    public RemoteMmcServiceAsync getServerService()
    {
        return serverService;
    }

    public void setServerService(RemoteMmcServiceAsync serverService)
    {
        this.serverService = serverService;
    }

    public Server getNullServer()
    {
        return nullServer;
    }

    public void setNullServer(Server nullServer)
    {
        this.nullServer = nullServer;
    }

    public ServerGroup getNullServerGroup()
    {
        return nullServerGroup;
    }

    public void setNullServerGroup(ServerGroup nullServerGroup)
    {
        this.nullServerGroup = nullServerGroup;
    }

    public Class<?> getServerClass()
    {
        return serverClass;
    }

    public void setServerClass(Class<?> serverClass)
    {
        this.serverClass = serverClass;
    }

    public ServerTypeDestination getNullServerTypeDestination()
    {
        return nullServerTypeDestination;
    }

    public void setNullServerTypeDestination(ServerTypeDestination nullServerTypeDestination)
    {
        this.nullServerTypeDestination = nullServerTypeDestination;
    }

    public ConsoleConstants getAlertConstants()
    {
        return alertConstants;
    }

    public static AlertsConstants getAlertsConstants()
    {
        return alertsConstants;
    }

    public static AlertsMessages getAlertsMessages()
    {
        return alertsMessages;
    }

}
