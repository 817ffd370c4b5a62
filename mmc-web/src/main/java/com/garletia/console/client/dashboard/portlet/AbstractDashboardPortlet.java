/*
 * Base GXT portlet for the console dashboard that switches between a render view and a
 * configuration form, and stores its PortletDefinition through the asynchronous dashboard service.
 * The constructor adds the gear and close header tools, writes the type into the definition and
 * adds a hidden error panel. render then adds a new render panel and the loading indicator.
 * configure swaps those for a form from getConfigurationPanel, with a name field and Save/Cancel
 * buttons added. Save and close each fetch an XSRF token, attach it to the service proxy, then
 * call save or delete; on success the portlet either renders again or removes itself. Subclasses
 * supply doRefresh and may override the panel factories, saveConfiguration and getHeight.
 */
package com.garletia.console.client.dashboard.portlet;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.IconButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.util.Util;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.button.ButtonBar;
import com.extjs.gxt.ui.client.widget.button.ToolButton;
import com.extjs.gxt.ui.client.widget.custom.Portlet;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.console.XSRFUtils;
import com.garletia.console.client.AbstractConsoleModule;
import com.garletia.console.client.DashboardConstants;
import com.garletia.console.client.dashboard.RemoteDashboardServiceAsync;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionType;

import org.mule.galaxy.ee.common.panel.LoadingIndicatorPanel;
import org.mule.galaxy.ee.common.panel.PortletContentPanel;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.ErrorContentPanel;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.client.ui.panel.PaddedContentPanel;
import org.mule.galaxy.web.client.ui.validator.FieldNotEmptyValidator;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * Define a simple portlet that, also, uses xsrf tokens.
 *
 */
public abstract class AbstractDashboardPortlet extends Portlet implements DashboardPortlet, ErrorPanel
{
    /**
     * Pixel height returned by getHeight and applied by the constructor.
     */
    private static final int DEFAULT_PORTLET_HEIGHT = 250;

    protected String serverId;

    private final AbstractConsoleModule consoleModule;
    private final PortletDefinition portletDefinition;
    private final PortletDefinitionType portletDefinitionType;
    private final RemoteDashboardServiceAsync dashboardService;
    /**
     * Both flags start false even though the constructor already adds the gear and close tools;
     * only setConfigurable and setCloseable keep a flag and its tool in step.
     */
    private boolean isConfigurable;
    private boolean isCloseable;
    /**
     * Replaced by a new panel on every render and removed by configure, so it refers to the panel
     * added by the latest render.
     */
    private ContentPanel renderContainer;
    /**
     * Rebuilt each time configure enters config mode; afterSave and cancel remove it before
     * rendering again.
     */
    private ContentPanel configureContainer;
    private LoadingIndicatorPanel loadingPanel = new LoadingIndicatorPanel("portlet-loading-indicator-panel");
    private ToolButton closeButton;
    private ToolButton configButton;
    private Button saveButton;
    private Button cancelButton;
    /**
     * Assigned only in baseConfigure, so validate, save and getName see null until configure has
     * run once.
     */
    private TextField<String> name;

    public static final String NOT_AVAILABLE = "N/A";

    protected BasicGrid<BeanModel> grid;

    private boolean enableNameField = true;
    /**
     * Set by configure so a second gear click does not add another form; render clears it.
     */
    private boolean isInConfigMode;
    /**
     * Localised labels created through GWT deferred binding and shared by all instances.
     */
    private static final DashboardConstants dashboardConstants =
            (DashboardConstants) GWT.create(DashboardConstants.class);

    /**
     * Added in the constructor before any other panel, so it precedes the render and configuration
     * panels that are added later.
     */
    protected final ErrorContentPanel errorPanel = new ErrorContentPanel();

    public AbstractDashboardPortlet(AbstractConsoleModule consoleModule,
            PortletDefinition portletDefinition,
            PortletDefinitionType portletDefinitionType)
    {
        this.consoleModule = consoleModule;
        this.portletDefinition = portletDefinition;
        this.portletDefinitionType = portletDefinitionType;
        this.dashboardService = consoleModule.getDashboardService();

        setBodyBorder(false);
        setBorders(false);
        setFrame(false);
        setCollapsible(false);
        setAnimCollapse(true);
        setScrollMode(Style.Scroll.AUTO);
        setStyleName("dashboard-portlet");
        getHeader().addStyleName("dashboard-portlet-header");
        setId("GENERIC_PORTLET");

        addConfigTool();
        addCloseTool();
        
        // Overwrites any type already on the definition with this portlet's type id, so a later
        // save sends the matching type. The definition and its type must be non-null here.
        portletDefinition.setType(getPortletType().getId());

        // getHeight runs before the subclass constructor body, so an override must not depend on
        // subclass fields. A return of -1 selects auto height; any other value becomes a fixed
        // pixel height.
        if (getHeight() == -1)
        {
            setAutoHeight(true);
        }
        else
        {
            setHeight(getHeight());
        }

        add(errorPanel);
        errorPanel.hide();
    }

    public AbstractDashboardPortlet(AbstractConsoleModule consoleModule,
            PortletDefinition portletDefinition,
            PortletDefinitionType portletDefinitionType, String serverId)
    {
        // serverId is assigned only after the base constructor finishes, so code running inside
        // that constructor sees null and isServerPortlet returns false there.
        this(consoleModule, portletDefinition, portletDefinitionType);
        this.serverId = serverId;
    }

    protected final AbstractConsoleModule getConsoleModule()
    {
        return consoleModule;
    }

    /**
     * Checks only the name field, which must be non-blank; subclass fields count only if a
     * subclass overrides this.
     */
    protected boolean validate()
    {
        return name.validate();
    }


    /**
     * Used for the first display and after each save or cancel. It does not remove an earlier
     * render panel itself: configure has already removed it, and callers remove the form first, so
     * one view is shown at a time.
     */
    public void render()
    {
        isInConfigMode = false;
        setHeadingHtml(getPortletTitle());

        renderContainer = getRenderPanel();

        add(renderContainer);
        add(loadingPanel);

        renderContainer.layout();

        layout();
    }

    protected ContentPanel getRenderPanel()
    {
        return new PortletContentPanel();
    }

    public ContentPanel getConfigurationPanel()
    {
        return new PaddedContentPanel(new FormLayout());
    }

    /**
     * Nothing is sent and the form stays open when validation fails. Otherwise the name is copied
     * into the definition, subclass settings are written by saveConfiguration, and the definition
     * is then persisted asynchronously.
     */
    protected void save()
    {
        if(validate())
        {
            portletDefinition.setName(name.getValue());
            // Must run before the RPC so that subclass changes are part of the definition sent.
            saveConfiguration();
            XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
            {
                public void onSuccess(XsrfToken xsrfToken)
                {
                     ((HasRpcToken) dashboardService).setRpcToken(xsrfToken);
                     // The token is set on the proxy inside the callback, so it is in place before
                     // save is issued. On failure the superclass callback, given this portlet,
                     // handles the error and the form stays open.
                     dashboardService.save(portletDefinition, new AbstractCallback<String>(AbstractDashboardPortlet.this)
                     {
                        public void onCallFailure(Throwable caught)
                        {
                            GWT.log("Portlet Save Failure");
                            super.onCallFailure(caught);
                        }

                        protected void onCallSuccess(String id)
                        {
                            GWT.log("Portlet Save Success");
                            afterSave();
                        }
                    });
                }
            });
        }
    }

    /**
     * Swaps the form for a new render view only after the server confirms the save.
     */
    protected void afterSave()
    {
        remove(configureContainer);
        render();
    }

    protected void saveConfiguration()
    {
    }

    /**
     * Called directly by the close tool, so there is no confirmation step. The widget is removed
     * only after the server reports that the delete by id succeeded.
     */
    protected void delete()
    {
        GWT.log("Call delete method...." + portletDefinition.getId());
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
        {
            public void onSuccess(XsrfToken xsrfToken)
            {
                ((HasRpcToken) dashboardService).setRpcToken(xsrfToken);
                dashboardService.delete(portletDefinition.getId(),
                        new AbstractCallback<Object>(AbstractDashboardPortlet.this)
                {
                    public void onCallFailure(Throwable caught)
                    {
                        GWT.log("Portlet Delete Failure");
                        super.onCallFailure(caught);
                    }
                    protected void onCallSuccess(Object result)
                    {
                        GWT.log("Portlet Delete Success.");
                        afterDelete();
                    }
                });
            }
        });
    }

    protected void afterDelete()
    {
        removeFromParent();
    }

    /**
     * Form edits are dropped, because the definition is only updated inside save.
     */
    protected void cancel()
    {
        remove(configureContainer);
        render();
    }

    /**
     * A null or empty name falls back to the type's name. For example, a definition with name ""
     * shows portletDefinitionType.getName().
     */
    protected String getPortletTitle()
    {
        if (portletDefinition.getName() != null
                && !Util.isEmptyString(portletDefinition.getName()))
        {
            return portletDefinition.getName();
        }
        return getDefaultPortletTitle();
    }

    /**
     * Builds the form before removing the render and loading panels, then adds it. While already
     * in config mode, repeated calls change nothing.
     */
    protected void configure()
    {
        if (!isInConfigMode)
        // only perform the removal and adds if we're not already in config mode.
        {
            configureContainer = getConfigurationPanel();
            remove(renderContainer);
            remove(loadingPanel);
            configureContainer = baseConfigure(configureContainer);
            add(configureContainer);
            layout();
        }
        isInConfigMode = true;
    }

    private ContentPanel baseConfigure(ContentPanel configurationPanel)
    {
        name = new TextField<String>();
        name.setFieldLabel(dashboardConstants.portletName());
        // Pre-filled with the current title, so a definition without a name is saved under the
        // type's default name unless the user edits it.
        name.setValue(getPortletTitle());
        name.setAllowBlank(false);
        name.setEnabled(isEnableNameField());
        name.setValidator(new FieldNotEmptyValidator());
        // Index 0 puts the name above any fields that getConfigurationPanel already added.
        configurationPanel.insert(name, 0);

        ButtonBar bb = new ButtonBar();
        saveButton = new Button(dashboardConstants.savePortlet());
        saveButton.addSelectionListener(new SelectionListener<ButtonEvent>()
            {
                public void componentSelected(ButtonEvent ce)
                {
                    save();
                }
            });
        cancelButton = new Button(dashboardConstants.cancelPortlet());
        cancelButton.addSelectionListener(new SelectionListener<ButtonEvent>()
            {
                public void componentSelected(ButtonEvent ce)
                {
                    cancel();
                }
            });

        bb.add(saveButton);
        bb.add(cancelButton);

        configurationPanel.setBottomComponent(bb);
        configurationPanel.layout();
        return configurationPanel;
    }

    private void addCloseTool()
    {
        closeButton = new ToolButton("x-tool-close", new SelectionListener<IconButtonEvent>()
        {
            public void componentSelected(IconButtonEvent ce)
            {
                delete();
            }
        });
        closeButton.setToolTip(dashboardConstants.removePortlet());
        getHeader().addTool(closeButton);
    }

    /**
     * Protected and reused by setConfigurable to put the gear tool back after it has been removed.
     */
    protected void addConfigTool()
    {
        configButton = new ToolButton("x-tool-gear", new SelectionListener<IconButtonEvent>()
            {
                public void componentSelected(IconButtonEvent ce)
                {
                    configure();
                }
            });
        configButton.setToolTip(dashboardConstants.configurePortlet());
        getHeader().addTool(configButton);
    }

    public String getDefaultPortletTitle()
    {
        return portletDefinitionType.getName();
    }

    /**
     * Get the type of portlet
     */
    public PortletDefinitionType getPortletType()
    {
        return portletDefinitionType;
    }

    /**
     * A fixed value, not the measured height; a subclass returns -1 to get auto height.
     */
    public int getHeight()
    {
        return DEFAULT_PORTLET_HEIGHT;
    }

    public PortletDefinition getPortletDefinition()
    {
        return portletDefinition;
    }

    public boolean isConfigurable()
    {
        return isConfigurable;
    }

    /**
     * The tool is removed in both branches, so enabling the gear again never leaves two gear
     * buttons.
     */
    public void setConfigurable(boolean configurable)
    {
        isConfigurable = configurable;
        if (!isConfigurable)
        {
            getHeader().removeTool(configButton);
        }
        else
        {
            getHeader().removeTool(configButton);
            addConfigTool();
        }
    }

    public boolean isCloseable()
    {
        return isCloseable;
    }

    /**
     * Same remove-then-add pattern as setConfigurable, for the close tool.
     */
    public void setCloseable(boolean closeable)
    {
        isCloseable = closeable;
        if (!isCloseable)
        {
            getHeader().removeTool(closeButton);
        }
        else
        {
            getHeader().removeTool(closeButton);
            addCloseTool();
        }
    }

    /**
     * Resize the configuration panel height to fit the grid.
     */
    protected void doAutoHeight()
    {

        // Requires grid to be set, and does nothing until its view is ready.
        if (grid.isViewReady())
        {
            // The vertical scrollbar is hidden because the height below is sized to the rows.
            grid.getView().getScroller().setStyleAttribute("overflowY", "hidden");

            // The sum adds 19 when the body scrolls sideways, then the grid's top and bottom frame
            // widths, the header height, the panel's frame height and the first body child's
            // height. For example, 19 + 2 + 24 + 10 + 120 = 175.
            getConfigurationPanel().setHeight(
                (grid.getView().getBody().isScrollableX() ? 19 : 0) + grid.el().getFrameWidth("tb")
                    + grid.getView().getHeader().getHeight()
                    + getConfigurationPanel().getFrameHeight()
                    + grid.getView().getBody().firstChild().getHeight());
        }
    }


    /**
     * Creates a default overview description container, mainly to hold general
     * table elements inline
     * 
     * @param col The maximum number of columns that the container will have
     * @return A LayoutContainer using a TableLayout layout
     *         with the given number of columns
     */
    public static LayoutContainer getTableDataContainer(int col)
    {
        // Widgets added to the container fill the cells left to right and wrap after col of them.
        TableLayout layout = new TableLayout(col);
        layout.setCellVerticalAlign(Style.VerticalAlignment.TOP);
        layout.setCellHorizontalAlign(Style.HorizontalAlignment.LEFT);
        layout.setCellPadding(4);
        layout.setCellSpacing(2);

        LayoutContainer c = new LayoutContainer(layout);
        c.setWidth("100%");
        c.setAutoHeight(true);
        c.setStyleName("dashboard-portlet-table");
        return c;
    }

    /**
     * Guards refresh against re-entry.
     */
    private boolean loading;
    
    public final void refresh()
    {
        // The flag is cleared as soon as doRefresh returns, so it only blocks refresh calls made
        // synchronously from inside doRefresh, not async work that doRefresh starts. If doRefresh
        // throws, the flag stays set and later refresh calls return at once.
        if (loading) return;
        
        loading = true;
        
        doRefresh();
        
        loading = false;
        
    }
    
    /**
     * Subclasses load and redraw their data here; call it through refresh.
     */
    protected abstract void doRefresh();

    public boolean isServerPortlet()
    {
        return serverId != null;
    }
    
    public void clearErrorMessage()
    {
        errorPanel.close();
    }
    
    /**
     * Subclasses can override this to change how text messages are wrapped into widgets.
     */
    protected Widget createStringWidget(String status)
    {
    	return new HTML(status);
    }

    /**
     * Will perform the clear of the elements and then add the message
     * @param label
     */
    public void setMessage(Widget label)
    {
        errorPanel.removeAll();
        addMessage(label);
    }

    /**
     * Clears earlier messages. Returns the created widget so the caller can later pass it to
     * removeMessage.
     */
    public Widget setMessage(String status)
    {
    	Widget w = createStringWidget(status);
        setMessage(w);
        return w;
    }
    
    /**
     * Appends the message without clearing, unlike setMessage.
     */
    public Widget addMessage(String status)
    {
    	Widget w = createStringWidget(status);
    	
    	addMessage(w);
    	
    	return w;
    }

    public void addMessage(Widget message)
	{
		errorPanel.addMessage(message);
	}

    public void removeMessage(Widget message)
	{
		errorPanel.removeMessage(message);
	}

    protected ErrorContentPanel getErrorPanel()
    {
        return errorPanel;
    }

    public LoadingIndicatorPanel getLoadingPanel()
    {
        return loadingPanel;
    }

    /**
     * render and configure add and remove whatever panel this field holds at that moment, so
     * replace it before render runs.
     */
    public void setLoadingPanel(LoadingIndicatorPanel loadingPanel)
    {
        this.loadingPanel = loadingPanel;
    }

    public ToolButton getCloseButton()
    {
        return closeButton;
    }

    public ToolButton getConfigButton()
    {
        return configButton;
    }

    public TextField<String> getName()
    {
        return name;
    }

    public String getServerId()
    {
        return serverId;
    }

    public void setServerId(String serverId)
    {
        this.serverId = serverId;
    }

    public Button getSaveButton()
    {
        return saveButton;
    }

    public void setSaveButton(Button saveButton)
    {
        this.saveButton = saveButton;
    }

    public Button getCancelButton()
    {
        return cancelButton;
    }

    public void setCancelButton(Button cancelButton)
    {
        this.cancelButton = cancelButton;
    }

    public BasicGrid<BeanModel> getGrid()
    {
        return grid;
    }

    public void setGrid(BasicGrid<BeanModel> grid)
    {
        this.grid = grid;
    }

    public boolean isEnableNameField()
    {
        return enableNameField;
    }

    /**
     * Read when configure builds the form, so a change applies from the next configure.
     */
    public void setEnableNameField(boolean enableNameField)
    {
        this.enableNameField = enableNameField;
    }
}
