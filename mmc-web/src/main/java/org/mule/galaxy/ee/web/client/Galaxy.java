/*
 * Provides the enterprise client entry point on top of the base Galaxy application: it points the
 * enterprise RPC proxy at its server endpoint and, when licensing is on, fetches license info
 * before handing control to the base initialization. The overridden hooks then branch on that
 * info. An unactivated license replaces the normal body with a license upload form, a trial
 * license adds a days-left link to the footer, and the admin panel gets a License menu item.
 * Header and footer widgets come from setters, and the dashboard preference is kept in user
 * properties and saved to the server through an XSRF-protected call.
 */
package org.mule.galaxy.ee.web.client;

import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.garletia.console.XSRFUtils;
import com.garletia.console.client.AdministrationConstants;
import com.garletia.console.client.DashboardConstants;
import com.garletia.console.client.GalaxyConstants;
import com.garletia.console.client.GalaxyMessages;
import com.garletia.console.client.ServerConstants;

import java.util.List;

import org.mule.galaxy.ee.common.panel.AboutProductPanel;
import org.mule.galaxy.ee.web.client.admin.LicenseForm;
import org.mule.galaxy.ee.web.rpc.EnterpriseService;
import org.mule.galaxy.ee.web.rpc.EnterpriseServiceAsync;
import org.mule.galaxy.ee.web.rpc.LicenseInfo;
import org.mule.galaxy.web.client.GalaxyModule;
import org.mule.galaxy.web.client.admin.AdministrationPanel;
import org.mule.galaxy.web.client.ui.ExternalHyperlink;
import org.mule.galaxy.web.client.ui.NavMenuItem;
import org.mule.galaxy.web.client.ui.panel.AboutPanel;
import org.mule.galaxy.web.client.ui.panel.InlineFlowPanel;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.rpc.RemoteSecurityServiceAsync;

public class Galaxy extends org.mule.galaxy.web.client.Galaxy {

    /**
     * Key for the dashboard preference, used both in the local user properties map and in the
     * server-side user property.
     */
    private static final String SHOW_DASHBOARD_PROPERTY = "showDashboard";
    private static final GalaxyConstants galaxyConstants = GWT.create(GalaxyConstants.class);
    private static final GalaxyMessages galaxyMessages = GWT.create(GalaxyMessages.class);
    
    private EnterpriseServiceAsync enterpriseService;
    /**
     * Fixed at construction; it decides whether the license fetch, the activation screen, the
     * trial footer link and the License admin item appear at all.
     */
    private final boolean licenseEnabled;
    /**
     * Assigned only in the license-enabled success callback, before base initialization runs; it
     * stays null when licensing is off, so each read is placed behind an isLicenseEnabled() check
     * that short-circuits first.
     */
    private LicenseInfo licenseInfo;

    private LicenseForm licenseForm;

    private AdministrationConstants administrationConstants;
    
    private ServerConstants serverConstants;
    private DashboardConstants dashboardConstants;

    private String footerLogoHref;

    private ExternalHyperlink helpLink;

    private ExternalHyperlink supportLink;

    private ExternalHyperlink feedbackLink;

    private String licenseFormText;

    /**
     * The no-argument constructor turns licensing on.
     */
    public Galaxy() {
        this(true);
    }
    
    public Galaxy(boolean licenseEnabled) {
        this.licenseEnabled = licenseEnabled;
    }
    
    @Override
    public void initialize(final List<GalaxyModule> modules) {
        enterpriseService = (EnterpriseServiceAsync) GWT.create(EnterpriseService.class);
        ServiceDefTarget target = (ServiceDefTarget) enterpriseService;
        // The endpoint is resolved one directory above the module base URL, under
        // handler/enterprise.rpc.
        target.setServiceEntryPoint(GWT.getModuleBaseURL() + "../handler/enterprise.rpc");
        
        // With licensing on, base initialization waits for the license reply, so hooks such as
        // createBody and prependFooterConent already see licenseInfo set when they read it.
        if (isLicenseEnabled()) {
            enterpriseService.getLicenseInfo(new AsyncCallback<LicenseInfo>() {
                public void onFailure(Throwable arg0) {
                    
                }
    
                public void onSuccess(LicenseInfo licenseInfo) {
                    Galaxy.this.licenseInfo = licenseInfo;
                    
                    // Galaxy.super reaches the base class implementation from inside the anonymous
                    // callback; calling initialize here would re-enter this override and request
                    // the license again.
                    Galaxy.super.initialize(modules);
                }
            });
        } else {
            super.initialize(modules);

        }
    }


    protected final boolean isLicenseEnabled() {
        return licenseEnabled;
    }


    public EnterpriseServiceAsync getEnterpriseService() {
        return enterpriseService;
    }

    protected void initializeLicenseInfo(LicenseInfo licenseInfo) {
        
    }

    @Override
    protected InlineFlowPanel createHeaderOptions() {
        ExternalHyperlink logout = new ExternalHyperlink(galaxyConstants.logOut(), GWT.getHostPageBaseURL()
                + "j_logout");
        logout.setId("WEB_LINK_LOG_OUT");

        InlineFlowPanel options = new InlineFlowPanel();
        options.setStyleName("header-right-options");

        // The notification area is emptied before it is placed in the header.
        InlineFlowPanel noticePanel = createAlertNotificationArea();
        noticePanel.clear();
        options.add(noticePanel);
        // helpLink is only supplied through setHelpLink, so that setter has to be called before
        // the header is built.
        options.add(helpLink);
        options.add(WidgetHelper.newSpacerPipe());
        options.add(logout);
        return options;
    }

    @Override
    protected void createBody() {
        // An unactivated license swaps the whole normal body for the license form. The form gets a
        // null menu panel, so it reports its own errors.
        if (isLicenseEnabled() && !licenseInfo.isActivated()) {
            LayoutContainer container = new LayoutContainer();
            container.setStyleName("padded-panel");
            container.setStyleAttribute("marginTop", "50px");

            licenseForm = new LicenseForm(this, null, licenseFormText);
            container.add(licenseForm);
            
            // The inherited base container is restyled as a white padded page for the activation
            // screen.
            base.setStyleName("padded-panel");
            base.setStyleAttribute("backgroundColor", "white");
            base.add(container);
        } else {
            super.createBody();
        }
    }
    
    /**
     * Returning null leaves out the label shown before the trial link; overriding this returns
     * text for it.
     */
    protected String getLicenseLabel() {
        return null;
    }
    
    protected String getLicenseLink() {
        return "http://www.vendor.example/";
    }
    
    @Override
    protected void prependFooterConent() {
        // For a trial, the link text is built from the remaining days, so getDaysLeft() of 12
        // passes "12" into the licenseExpire message. The link opens getLicenseLink() in a new
        // window.
        if (isLicenseEnabled() && licenseInfo.isTrial()) {
            ExternalHyperlink link;
            link = new ExternalHyperlink(galaxyMessages.licenseExpire(String.valueOf(licenseInfo.getDaysLeft())), getLicenseLink(), "_blank");
            link.setId("WEB_LINK_LICENCE_INFO");
            link.setStyleName("footer-license-link");
            
            if (getLicenseLabel() != null) {
                Label licenseLabel = new Label(getLicenseLabel());
                licenseLabel.setStyleName("footer-text");
                footerPanel.add(licenseLabel);
            }
            
            footerPanel.add(link);
            footerPanel.add(WidgetHelper.newSpacerPipe());
        }
        
        // The logo image appears only after setFooterLogoHref has been given a non-null value.
        if (footerLogoHref != null) {
            Image tcat = new Image(footerLogoHref);
            tcat.setStyleName("footer-logo");
            footerPanel.add(tcat);
        }

        // These widgets are added before the base implementation runs, so anything it adds to
        // footerPanel lands after them.
        footerPanel.add(feedbackLink);
        footerPanel.add(WidgetHelper.newSpacerPipe());
        footerPanel.add(supportLink);
        footerPanel.add(WidgetHelper.newSpacerPipe());

        super.prependFooterConent();
    }

    @Override
    protected String getFooterText() {
        return galaxyConstants.rights();
    }

    @Override
    protected AboutPanel getAboutPanel() {
        return new AboutProductPanel();
    }

    /**
     * Native JavaScript that finds the DOM element with id 'activate' and submits it; LicenseForm
     * calls this after the server accepts an uploaded license.
     */
    public native void activate() /*-{
       var activation = $doc.getElementById('activate');
       activation.submit();
       return true;
    }-*/;

    @Override
    protected AdministrationPanel createAdministrationPanel() {
        final AdministrationPanel admin = super.createAdministrationPanel();

        // The License item goes under the Manage menu, and its form is given the admin panel so
        // upload errors show there.
        if (isLicenseEnabled()) {
            admin.addManageMenuItem(new NavMenuItem(galaxyConstants.license(),
                                                    "license",
                                                    new LicenseForm(this, admin, licenseFormText), null));
        }
        
        return admin;
    }

    public void setFooterLogoHref(String footerLogoHref) {
        this.footerLogoHref = footerLogoHref;
    }

    public ExternalHyperlink getHelpLink() {
        return helpLink;
    }

    public void setHelpLink(ExternalHyperlink helpLink) {
        this.helpLink = helpLink;
    }

    public ExternalHyperlink getSupportLink() {
        return supportLink;
    }

    public void setSupportLink(ExternalHyperlink supportLink) {
        this.supportLink = supportLink;
    }

    public ExternalHyperlink getFeedbackLink() {
        return feedbackLink;
    }

    public void setFeedbackLink(ExternalHyperlink feedbackLink) {
        this.feedbackLink = feedbackLink;
    }

    public void setLicenseFormText(String licenseFormText) {
        this.licenseFormText = licenseFormText;
    }
 
    public boolean isShowDashboard() {
        String prop = user.getProperties().get(SHOW_DASHBOARD_PROPERTY);
        // A missing property counts as shown; otherwise only the exact string "true" does, so
        // "false" or "TRUE" both yield false.
        return prop == null || Boolean.TRUE.toString().equals(prop);
    }

    public void setShowDashboard(boolean show) {
        final String showString = new Boolean(show).toString();
        // The local property changes at once, so isShowDashboard reflects the new value before the
        // server save finishes.
        user.getProperties().put(SHOW_DASHBOARD_PROPERTY, showString);
        // An XSRF token is obtained first and attached to the security service proxy before
        // setUserProperty is sent.
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {

            @Override
            public void onSuccess(XsrfToken xsrfToken) {

                RemoteSecurityServiceAsync securityService = getSecurityService();
                ((HasRpcToken) securityService).setRpcToken(xsrfToken);
                securityService.setUserProperty(SHOW_DASHBOARD_PROPERTY, showString, new AsyncCallback<Object>() {

                    @Override
                    public void onFailure(Throwable throwable) {
                        //TODO: Handle not saving property on the server
                    }

                    @Override
                    public void onSuccess(Object result) {

                    }
                });
            }

        }); 
    }
    
    public ServerConstants getServerConstants() {
        // Created lazily on first use and then cached in the field; the two getters below follow
        // the same pattern.
        if (serverConstants == null) serverConstants = GWT.create(ServerConstants.class);
        return serverConstants;
    }
    
    public DashboardConstants getDashboardConstants() {
        if (dashboardConstants == null) dashboardConstants = GWT.create(DashboardConstants.class);
        return dashboardConstants;
    }

	@Override
	public AdministrationConstants getAdministrationConstants() {
		if (administrationConstants == null) administrationConstants = GWT.create(AdministrationConstants.class);
	    return administrationConstants;
	}
}
