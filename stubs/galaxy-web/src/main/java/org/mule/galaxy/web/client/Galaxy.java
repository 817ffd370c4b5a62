/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client;

import com.extjs.gxt.ui.client.widget.Info;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.Viewport;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.RowData;
import com.extjs.gxt.ui.client.widget.layout.RowLayout;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.web.client.admin.AdministrationPanel;
import org.mule.galaxy.web.client.ui.help.AdministrationConstants;
import org.mule.galaxy.web.client.ui.panel.AboutPanel;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.client.ui.panel.InlineFlowPanel;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.rpc.ApplicationInfo;
import org.mule.galaxy.web.rpc.RemoteGalaxyService;
import org.mule.galaxy.web.rpc.RemoteGalaxyServiceAsync;
import org.mule.galaxy.web.rpc.RemoteSecurityService;
import org.mule.galaxy.web.rpc.RemoteSecurityServiceAsync;
import org.mule.galaxy.web.rpc.WUser;

/**
 * The web application's shell. initialize() asks the server who is signed in, lays out the header (logo and
 * options), the tabs and the footer, lets each module add its tabs and pages, adds the administration tab
 * when a module gave it items, and shows the page of the current history token (or the first page).
 * Services are at "../handler/galaxy.rpc" and "../handler/securityService.rpc" under the module's base URL.
 */
public class Galaxy {

    public static final String HANDLER_PATH = "../handler/";

    protected final LayoutContainer base = new LayoutContainer();
    protected final InlineFlowPanel footerPanel = new InlineFlowPanel();
    protected WUser user;

    private final PageManager pageManager = new PageManager();
    private final List<GalaxyModule> modules = new ArrayList<GalaxyModule>();
    private RemoteGalaxyServiceAsync galaxyService;
    private RemoteSecurityServiceAsync securityService;
    private ApplicationInfo applicationInfo;
    private AdministrationPanel administrationPanel;
    private int administrationTabIndex = -1;
    private InlineFlowPanel alertNotificationArea;
    private String firstPage = "";
    private String logoHref;

    public void initialize(final List<GalaxyModule> modules) {
        this.modules.addAll(modules);
        galaxyService = (RemoteGalaxyServiceAsync) GWT.create(RemoteGalaxyService.class);
        ((ServiceDefTarget) galaxyService).setServiceEntryPoint(GWT.getModuleBaseURL() + HANDLER_PATH + "galaxy.rpc");
        securityService = (RemoteSecurityServiceAsync) GWT.create(RemoteSecurityService.class);
        ((ServiceDefTarget) securityService).setServiceEntryPoint(GWT.getModuleBaseURL() + HANDLER_PATH
                                                                  + "securityService.rpc");

        galaxyService.getApplicationInfo(new AsyncCallback<ApplicationInfo>() {
            public void onFailure(Throwable caught) {
                RootPanel.get().add(new Label("Could not load the application: " + caught.getMessage()));
            }

            public void onSuccess(ApplicationInfo info) {
                applicationInfo = info;
                user = info.getUser() != null ? info.getUser() : new WUser();
                loadUI();
            }
        });
    }

    protected void loadUI() {
        Viewport viewport = new Viewport();
        viewport.setLayout(new RowLayout());
        viewport.add(createHeader(), new RowData(1, -1));

        base.setLayout(new FitLayout());
        createBody();
        viewport.add(base, new RowData(1, 1));

        prependFooterConent();
        footerPanel.add(new Label(getFooterText()));
        footerPanel.setStyleName("footer");
        viewport.add(footerPanel, new RowData(1, -1));
        RootPanel.get().add(viewport);

        administrationPanel = createAdministrationPanel();
        for (GalaxyModule module : modules) {
            module.initialize(this);
        }

        String token = History.getToken();
        if (token == null || token.length() == 0 || !pageManager.show(token)) {
            History.newItem(firstPage);
        }
    }

    protected Widget createHeader() {
        FlowPanel header = new FlowPanel();
        header.setStyleName("header");
        if (logoHref != null) {
            Image logo = new Image(logoHref);
            logo.setStyleName("logo");
            logo.addClickHandler(new ClickHandler() {
                public void onClick(ClickEvent event) {
                    onLogoClick(event);
                }
            });
            header.add(logo);
        }
        header.add(createHeaderOptions());
        return header;
    }

    /** The options at the right of the header: the signed-in user's name and the notification area. */
    protected InlineFlowPanel createHeaderOptions() {
        InlineFlowPanel options = new InlineFlowPanel();
        options.setStyleName("header-right-options");
        options.add(createAlertNotificationArea());
        if (user != null && user.getName() != null) {
            options.add(new Label(user.getName()));
        }
        return options;
    }

    /** The area in the header where notices (such as raised alerts) appear; made once. */
    protected InlineFlowPanel createAlertNotificationArea() {
        if (alertNotificationArea == null) {
            alertNotificationArea = new InlineFlowPanel();
            alertNotificationArea.setStyleName("alert-notification-area");
        }
        return alertNotificationArea;
    }

    public InlineFlowPanel getAlertNotificationArea() {
        return createAlertNotificationArea();
    }

    /** Fills the body: the tabs. */
    protected void createBody() {
        base.add(pageManager.getTabPanel());
    }

    /** Adds what comes before the footer text; the base adds a link to the "About" window. */
    protected void prependFooterConent() {
        Anchor about = new Anchor("About");
        about.setStyleName("footer-link");
        about.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                AboutPanel panel = getAboutPanel();
                if (panel != null) {
                    panel.show();
                }
            }
        });
        footerPanel.add(about);
        footerPanel.add(WidgetHelper.newSpacerPipe());
    }

    protected String getFooterText() {
        return "";
    }

    protected AboutPanel getAboutPanel() {
        return null;
    }

    protected void onLogoClick(ClickEvent clickEvent) {
        History.newItem(firstPage);
    }

    protected AdministrationPanel createAdministrationPanel() {
        return new AdministrationPanel(this);
    }

    public AdministrationPanel getAdministrationPanel() {
        return administrationPanel;
    }

    /** The administration tab's index; the tab is added (after the tabs so far) when first asked for. */
    public int getAdministrationTabIndex() {
        if (administrationTabIndex < 0) {
            administrationTabIndex = pageManager.createTab("Administration", "admin", "Administration",
                                                           "TAB_HEADER_ADMINISTRATION_ID");
        }
        return administrationTabIndex;
    }

    public AdministrationConstants getAdministrationConstants() {
        return (AdministrationConstants) GWT.create(AdministrationConstants.class);
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public RemoteSecurityServiceAsync getSecurityService() {
        return securityService;
    }

    public RemoteGalaxyServiceAsync getGalaxyService() {
        return galaxyService;
    }

    public ApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    public WUser getUser() {
        return user;
    }

    public boolean hasPermission(String permission) {
        return applicationInfo != null && applicationInfo.hasPermission(permission);
    }

    public boolean isUserManagementSupported() {
        return applicationInfo != null && applicationInfo.isUserManagementSupported();
    }

    /** Goes to the page of 'token' and shows 'message' there as an error. */
    public void setMessageAndGoto(String token, String message) {
        gotoAndShow(token, message, false);
    }

    /** Goes to the page of 'token' and shows 'message' there as information. */
    public void setInfoMessageAndGoto(String token, String message) {
        gotoAndShow(token, message, true);
    }

    private void gotoAndShow(String token, String message, boolean info) {
        if (token.equals(History.getToken())) {
            pageManager.show(token);
        } else {
            History.newItem(token);
        }
        PageInfo page = pageManager.getCurrentPage();
        Widget widget = page == null ? null : page.getInstance();
        if (message == null) {
            return;
        }
        if (widget instanceof ErrorPanel) {
            Widget w = ((ErrorPanel) widget).setMessage(message);
            if (info && w != null) {
                w.addStyleName("info-message");
            }
        } else {
            Info.display(info ? "Info" : "Error", message);
        }
    }

    public void setFirstPage(String firstPage) {
        this.firstPage = firstPage;
    }

    public String getFirstPage() {
        return firstPage;
    }

    public void setLogoHref(String logoHref) {
        this.logoHref = logoHref;
    }
}
