/*
 * Base quick-start panel on the dashboard: a closable panel holding a two-column table of icon and
 * text pairs that link to pages, then a help entry and an opt-out checkbox. The constructor adds
 * the table and calls initializeItems, which adds entries according to the user's permissions;
 * subclasses supply the title, the help text and the server message. getDiscoveredCount fetches an
 * XSRF token, loads discovered servers through a paging loader and puts the count into the server
 * text. Closing clears the menu panel's quick-start flag, clears its page and hides this panel.
 */
package com.garletia.console.client.dashboard;

import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.LoadEvent;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.IconButtonEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.button.ToolButton;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.console.XSRFUtils;
import com.garletia.console.client.DashboardConstants;
import com.garletia.console.client.DashboardMessages;
import com.garletia.mmc.Server;

import java.util.List;

import org.mule.galaxy.ee.common.rpc.RemoteDiscoveryServiceAsync;
import org.mule.galaxy.ee.common.ui.ClickableContainer;
import org.mule.galaxy.web.client.ui.ClickableImage;
import org.mule.galaxy.web.client.ui.panel.PaddedContentPanel;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.rpc.DefaultLoadListener;

public abstract class AbstractQuickStartPanel extends ContentPanel
{
        
    /**
     * When set, registerServerText updates this widget in place; while null, each call returns a
     * new Html instead.
     */
    protected Html serverStringValue;

    private static final DashboardConstants dashboardConstansts = GWT.create(DashboardConstants.class);

    private ContentPanel wrapperPanel;

    private RemoteDiscoveryServiceAsync discoveryService;

    protected AbstractDashboardMenuPanel dashboardMenuPanel;

    public AbstractQuickStartPanel(AbstractDashboardMenuPanel dashboardMenuPanel,
                                   RemoteDiscoveryServiceAsync discoveryService, DashboardMessages dashboardMessages)
    {
        this.baseStyle = "quickstart-panel";
        this.discoveryService = discoveryService;
        this.dashboardMenuPanel = dashboardMenuPanel;

        setDeferHeight(false);
        setStyleName(baseStyle);
        setId("QUICK_START_PANEL_ID");

        // Close tool in the header; selecting it runs onQuickStartClose.
        ToolButton closeButton = new ToolButton("x-tool-close");
        closeButton.setId("QUICK_START_PANEL_BUTTON_CLOSE_ID");
        this.getHeader().addTool(closeButton);
        closeButton.addSelectionListener(new SelectionListener<IconButtonEvent>()
        {
            public void componentSelected(IconButtonEvent event)
            {
                onQuickStartClose();
            }
        });

        // The table is added before initializeItems runs. Because that call happens inside the
        // constructor, overridden methods such as getQuickStartTitle and genericUserGuidText run
        // before the subclass's own field initializers and must not depend on them.
        add(getWrapperPanel());
        initializeItems();
    }

    protected void initializeItems()
    {
        // Entry for creating an alert, shown only with MANAGE_ALERT_DEFINITIONS; the image and the
        // text share one token, so both lead to the same page.
        if (dashboardMenuPanel.getGalaxy().hasPermission("MANAGE_ALERT_DEFINITIONS")) 
        {
            String token = "alerts-manage/new";
            ClickableImage clickableImage = new ClickableImage("images/dashboard/alert-icon.png", token);
            clickableImage.getElement().setId("QUICK_START_PANEL_IMAGE_REGISTER_SERVERS_ID");
            ClickableContainer clickableContainer = new ClickableContainer(new Html(dashboardConstansts.quickstartAlerts()), token);
            clickableContainer.getElement().setId("QUICK_START_PANEL_TEXT_REGISTER_SERVERS_ID");
            addElement(clickableImage, clickableContainer);
        }

        // The users entry needs both the MANAGE_USERS permission and user-management support.
        if(dashboardMenuPanel.getGalaxy().hasPermission("MANAGE_USERS"))
        {
            if (dashboardMenuPanel.getGalaxy().isUserManagementSupported())
            {
                String token = "admin/users";
                ClickableImage clickableImage = new ClickableImage("images/dashboard/users-icon.png", token);
                clickableImage.getElement().setId("QUICK_START_PANEL_IMAGE_CREATE_DEPLOYMENTS_ID");
                ClickableContainer clickableContainer = new ClickableContainer(new Html(dashboardConstansts.quickstartUsers()), token);
                clickableContainer.getElement().setId("QUICK_START_PANEL_TEXT_CREATE_DEPLOYMENTS_ID");
                addElement(clickableImage, clickableContainer);
            }
        }

        // The help entry is added whatever the permissions.
        Image helpIcon = new Image("images/dashboard/help-icon.png");
        helpIcon.getElement().setId("QUICK_START_PANEL_ICON_HELP_ID");
        Html helpHtml = new Html(genericUserGuidText());
        helpHtml.getElement().setId("QUICK_START_PANEL_HTML_HELP_ID");
        addElement(helpIcon, helpHtml);

        // Added last, so the checkbox sits below every entry; it writes to the wrapperPanel field
        // directly, which the constructor has already created.
        addOptOutCheckbox();


    }

    protected abstract String genericUserGuidText();

    protected ContentPanel getWrapperPanel()
    {
        // Created on first use. The title spans both columns, so each later pair of children fills
        // one row, image on the left and widget on the right.
        if (wrapperPanel == null)
        {
            TableLayout layout = new TableLayout(2);
            layout.setCellSpacing(8);
            layout.setCellPadding(8);
            wrapperPanel = new PaddedContentPanel(layout);

            Label title = new Label(getQuickStartTitle()); 

            title.setStyleName("quickstart-title");
            wrapperPanel.add(title, WidgetHelper.colspan(2));
        }
        return wrapperPanel;
    }

    protected abstract String getQuickStartTitle();

    protected void getDiscoveredCount()
    {
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
        {
            public void onSuccess(XsrfToken xsrfToken)
            {
                ((HasRpcToken) discoveryService).setRpcToken(xsrfToken);
                // Each load asks the service for up to 200 servers from the config's offset; the
                // count shown is the size of that one page, not a total across pages.
                RpcProxy<PagingLoadResult<Server>> proxy = new RpcProxy<PagingLoadResult<Server>>()
                {
                    @Override
                    protected void load(Object loadConfig, AsyncCallback<PagingLoadResult<Server>> callback)
                    {
                        PagingLoadConfig config = (PagingLoadConfig) loadConfig;
                        discoveryService.getDiscoveredServers(config.getOffset(), 200, callback);
                    }
                };

                BeanModelReader reader = new BeanModelReader();
                PagingLoader loader = new BasePagingLoader(proxy, reader);
                // Sorting is not requested from the server.
                loader.setRemoteSort(false);
                loader.addLoadListener(new DefaultLoadListener(dashboardMenuPanel)
                {
                    @Override
                    public void loaderLoad(LoadEvent le)
                    {
                        // The BeanModelReader has turned the returned servers into BeanModels;
                        // only the size of this list is used.
                        List<BeanModel> data = ((BasePagingLoadResult) le.getData()).getData();
                        // Changes the visible text only through serverStringValue; the returned
                        // Html is not added anywhere here.
                        registerServerText(Integer.toString(data.size()));
                    }

                    @Override
                    public void loaderLoadException(LoadEvent le)
                    {
                        // Errors go to the default load listener's handling.
                        super.loaderLoadException(le);
                    }
                });
                loader.load();

            }
        });

    }

    protected void addOptOutCheckbox()
    {
        CheckBox hideCB = new CheckBox();
        hideCB.setBoxLabel(dashboardConstansts.showThisPanel());
        hideCB.setId("QUICK_START_PANEL_OPTION_OUT_ID");
        hideCB.addListener(Events.Change, new Listener<FieldEvent>()
        {
            public void handleEvent(FieldEvent be)
            {
                // Checking the box passes false to setShowDashboard and unchecking passes true.
                dashboardMenuPanel.getGalaxy().setShowDashboard(!(Boolean) be.getValue());
            }
        });

        wrapperPanel.add(WidgetHelper.newSpacer());
        wrapperPanel.add(hideCB);
        // Forces a layout so the widgets added here show up even if the panel has already been
        // rendered.
        wrapperPanel.layout(true);
    }

    protected void onQuickStartClose()
    {
        // The flag is cleared before showPage(null), so the menu panel already knows the
        // quick-start panel is closed when it changes the page.
        dashboardMenuPanel.setShowQuickstart(false);
        dashboardMenuPanel.showPage(null);
        this.hide();
    }

    protected abstract String getServerMessage(String num);

    protected Html registerServerText(String num)
    {
        // Example: registerServerText("3") asks the subclass for its message for "3"; with
        // serverStringValue set, that widget shows it and is returned.
        String s = getServerMessage(num);

        if (serverStringValue == null)
        {
            return new Html(s);
        }

        serverStringValue.setHtml(s);
        return serverStringValue;
    }

    protected Html serverStringValue()
    {
        // Starting text, with a count of "0" before any load has run.
        return registerServerText("0");
    }

    protected final void addElement(Image image, Widget widget)
    {
        // Image first, then widget, so in the two-column table they fill one row.
        getWrapperPanel().add(image);
        getWrapperPanel().add(widget);
    }

    protected final void insertElement(Image image, Widget widget, int pos)
    {
        // Positions count the title as child 0, so an odd pos keeps rows aligned; for example, pos
        // 1 puts the image at 1 and the widget at 2, straight after the title.
        getWrapperPanel().insert(image, pos);
        getWrapperPanel().insert(widget, pos + 1);
    }
}
