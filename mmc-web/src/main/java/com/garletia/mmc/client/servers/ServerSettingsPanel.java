/*
 * Shows and edits the settings of one managed server. loadServerData fetches the server through an
 * XSRF-protected RPC, then either draws the read-only table through showServer or switches into
 * edit mode through toggleEditMode. Both routes fill the shared settingsTable field through
 * renderServerSettings, so a fresh table must exist before each render. In edit mode, the name
 * field, the agent URL field and a groups grid feed save, which diffs the edited groups against
 * the server's groups, sends add and remove calls, and then saves the server. The editMode flag,
 * the groupStore working copy and the server field are shared across these steps, and a
 * confirm-then-RPC path unregisters the server.
 */
package com.garletia.mmc.client.servers;

import static org.mule.galaxy.web.client.ui.panel.WidgetHelper.colspan;
import static org.mule.galaxy.web.client.ui.panel.WidgetHelper.leftColumnLabel;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.WidgetComponent;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.button.ButtonBar;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FieldSetDivider;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.garletia.console.XSRFUtils;
import com.garletia.mmc.Server;
import com.garletia.mmc.client.MmcModule;
import com.garletia.mmc.client.ui.ServerConstants;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.dto.SecureShellDetails;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.rpc.RemoteServerServiceAsync;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.client.ui.panel.InlineFlowPanel;
import org.mule.galaxy.web.client.ui.panel.Showable;
import org.mule.galaxy.web.client.ui.validator.FieldNotEmptyValidator;
import org.mule.galaxy.web.rpc.AbstractCallback;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

public class ServerSettingsPanel extends FlowPanel implements Showable {

  /**
   * Owner of the content panel whose heading is rewritten with the new server name after a
   * successful save.
   */
  private ServerInfoPanel serverInfoPanel;
  
  private Button saveButton;
  private Button cancelButton;
  
  /**
   * Server being shown; the renderers and save read it, and save writes the edited name, groups
   * and agent URL back into it before sending it.
   */
  private Server server;
  private ServerMenuPanel menuPanel;

  /**
   * Holds the current settings table; toggleEditMode clears it and swaps in a new table, so it
   * must have been created by showServer first.
   */
  private SimplePanel settingsTableWrapper;
  private LayoutContainer settingsTable;
  /**
   * False means read-only and true means editable; hidePage resets it so the next display starts
   * read-only.
   */
  private boolean editMode;

  private TextField<String> serverName;

  /**
   * Set by the combo's selection listener and read by the Add button, so the two handlers share
   * the chosen group through this field.
   */
  private ModelData selectedGroup;
  /**
   * Working copy of the server's groups shown in the edit grid; loadServerData rebuilds it, and
   * save compares it with server.getGroups().
   */
  private ListStore<ModelData> groupStore;
  private ComboBox<ModelData> profile;
  /**
   * Edit link and icon in the toolbar; the click handler removes it so edit mode cannot be toggled
   * off again by a second click.
   */
  private WidgetComponent editWrapper;

  private TextField<String> agentUrl;

  private static BeanModelFactory groupFactory = BeanModelLookup.get()
      .getFactory(ServerGroup.class);
  
  private static BeanModelFactory serverFactory = BeanModelLookup.get()
  .getFactory(Server.class);

  private final MmcModule mmcModule;
  
  /**
   * Static, so every construction overwrites it with the constants of the newest instance's
   * module.
   */
  private static ServerConstants serverConstants;

  public ServerSettingsPanel(ServerInfoPanel serverInfoPanel, ServerMenuPanel menuPanel, Server server) {
    this.serverInfoPanel = serverInfoPanel;
    mmcModule = menuPanel.getMmcModule();
    this.server = server;
    this.menuPanel = menuPanel;
    serverConstants = mmcModule.getServerConstants();
  }

  /**
   * Clears the panel and loads data only when at least one page parameter is given; with an empty
   * list the panel stays blank.
   */
  public void showPage(List<String> params) {
    clear();
    if (params.size() > 0) {
      loadServerData(false);
    }
  }
  
  /**
   * Rebuilds groupStore from the local server's groups before the fetch, so the edit grid starts
   * from a fresh copy. The token is set on the service before getServer. On success, true toggles
   * the edit mode on the existing table, while false builds the whole read-only view. A missing
   * server redirects to the server list with a message.
   */
  public void loadServerData(final boolean viewEditMode) {

    groupStore = new ListStore<ModelData>();
    groupStore.add(groupFactory.createModel(server.getGroups()));
    groupStore.setMonitorChanges(true);
    
    XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {

      public void onSuccess(XsrfToken xsrfToken) {
        RemoteServerServiceAsync serverService = mmcModule.getMmcService();
        ((HasRpcToken) serverService).setRpcToken(xsrfToken);
        serverService.getServer(server.getId(), new AbstractCallback<Server>(menuPanel) {
          public void onCallSuccess(Server s) {
            if (viewEditMode) {
              toggleEditMode();
            } else {
              showServer(s);
            }
          }
          
          public void onCallFailure(Throwable exception) {
            if (exception instanceof ItemNotFoundException) {
              mmcModule.getGalaxy().setMessageAndGoto("servers/all", serverConstants.specifiedServerDoesNotExist());
            } else {
              super.onFailure(exception);
            }
          }
        });
      }
    });
  }

  /**
   * Adds the toolbar before the field set, so the edit link sits above the settings; the table is
   * filled according to the current editMode value.
   */
  private void showServer(Server server) {
    settingsTableWrapper = new SimplePanel();
    settingsTableWrapper.clear();
    settingsTable = settingsTable();
    settingsTableWrapper.add(settingsTable);
    
    ToolBar toolBarContainer = createToolbarEditWidget();
    add(toolBarContainer);
    
    renderServerSettings(editMode);
    FieldSet settingsFieldSet = new FieldSetDivider();
    settingsFieldSet.setHeadingHtml(serverConstants.settingsOverview());
    settingsFieldSet.setCollapsible(true);
    settingsFieldSet.add(settingsTableWrapper);

    setStyleName("padded-panel");
    add(settingsFieldSet);
  }

  public void hidePage() {
    editMode = false;
    clear();
  }

  /**
   * Four columns give each row two label/value pairs; a value added with colspan(3) takes up the
   * rest of its row, as the version does.
   */
  private static LayoutContainer settingsTable() {
    TableLayout layout = new TableLayout(4);
    layout.setCellPadding(2);
    layout.setCellSpacing(2);
    layout.setCellVerticalAlign(Style.VerticalAlignment.TOP);
    layout.setCellHorizontalAlign(Style.HorizontalAlignment.LEFT);

    LayoutContainer settingsTable = new LayoutContainer(layout);
    settingsTable.setStyleName("padded-panel"); //$NON-NLS-1$
    return settingsTable;
  }

  /**
   * renderServerSettings appends to the settingsTable field, so the new empty table must be
   * assigned before it is called; the filled table it returns is then put into the wrapper.
   */
  private void toggleEditMode() {
    editMode = !editMode; // toggle editMode
    settingsTableWrapper.clear();
    settingsTable = settingsTable();
    settingsTable = renderServerSettings(editMode);
    settingsTableWrapper.add(settingsTable);
  }

  /**
   * Only replaces the server; nothing is redrawn until the next render.
   */
  public void refresh(Server s) {
    server = s;
  }

  /**
   * A FillToolItem goes in first so the edit widget is pushed to the far side of the toolbar, and
   * the widget is added only when the user has SERVER_MODIFY.
   */
  private ToolBar createToolbarEditWidget() {
    final ToolBar tb = new ToolBar();

    InlineFlowPanel inlinePanel = new InlineFlowPanel();
    inlinePanel.setStyleName("padded-panel");

    // Create an edit button, and an 'Edit Server information' link, with Click
    // handlers.
    ClickHandler ch = new ClickHandler() {
      // Removing editWrapper after entering edit mode keeps a second click from calling
      // toggleEditMode again, which would flip back to read-only.
      public void onClick(ClickEvent arg0) {
        loadServerData(true);
        tb.remove(editWrapper);
      }
    };

    Image editImg = new Image("images/editor_area.gif");
    editImg.addClickHandler(ch);

    Label editLabel = new Label(serverConstants.editServerInfo());
    editLabel.addClickHandler(ch);
    editLabel.addStyleName("a-faux-link");

    inlinePanel.add(editImg);
    inlinePanel.add(new Label(" "));
    inlinePanel.add(editLabel);
    editWrapper = new WidgetComponent(inlinePanel);
    editWrapper.setStyleAttribute("display", "inline");
    editWrapper.setToolTip(serverConstants.servers_Details_Settings_EditServerInfo());

    // Now add the edit widget to the toolbar.
    tb.add(new FillToolItem());
    if (mmcModule.getGalaxy().hasPermission("SERVER_MODIFY")) {
      tb.add(editWrapper);
    }

    return tb;
  }

  /**
   * One listener serves both buttons and tells them apart by comparing the clicked component with
   * the saved Button references.
   */
  private ButtonBar renderButtonBar() {
    SelectionListener<ButtonEvent> bblistener = new SelectionListener<ButtonEvent>() {
      @Override
      public void componentSelected(ButtonEvent ce) {
        Button btn = (Button) ce.getComponent();
        if (btn == saveButton) {
          // Both fields must pass their validators; the first failure stops the save and leaves
          // the field showing its message.
          if (!serverName.validate()) {
            return;
          }
          if (!agentUrl.validate()) {
        	return;
          }
          List<ServerGroup> currentGroups = asList(groupFactory.createModel(groupStore
               .getModels()));
          // List.equals compares element by element in order, so adding or removing a group, or
          // even reordering the groups, routes the save through the confirmation dialog first.
          if(server.getGroups().equals(currentGroups)) {
            save();
          } else {
            warnSaveServer();
          }
        } else if (btn == cancelButton) {
          // Cancel only changes the history token to the server page; the edited values are never
          // written to server.
          History.newItem("server/" + server.getId());
        }
      }
    };

    ButtonBar bb = new ButtonBar();
    saveButton = new Button(serverConstants.save(), bblistener);
    saveButton.setToolTip(serverConstants.saveChanges());
    cancelButton = new Button(serverConstants.cancel(), bblistener);
    cancelButton.setToolTip(serverConstants.cancelChanges());
    bb.add(saveButton);
    bb.add(cancelButton);
    return bb;
  }

  /**
   * Both branches append cells to the current settingsTable field and return that same container.
   */
  protected LayoutContainer renderServerSettings(boolean editMode) {
    return editMode ? editableServerSettings() : nonEditableServerSettings();
  }

  /**
   * Cells fill the four-column table row by row: name and ID fill the first row, the version spans
   * three cells, then location with start time, then management URL with groups.
   */
  private LayoutContainer nonEditableServerSettings() {
    settingsTable.add(leftColumnLabel(serverConstants.serverName() + ":"));
    settingsTable.add(new Label(server.getName()));

    settingsTable.add(leftColumnLabel(serverConstants.serverID() + ":"));
    settingsTable.add(new Label(server.getMuleServerId()));

    settingsTable.add(leftColumnLabel(serverConstants.version() + ": "));
    settingsTable.add(new Label(server.getVersion()), colspan(3));

    settingsTable.add(leftColumnLabel(serverConstants.location() + ":"));
    settingsTable.add(new Label(server.getHostIp()));

    settingsTable.add(leftColumnLabel(serverConstants.serverStarted() + ":"));
    settingsTable.add(new Label(server.getStarted()));
    
    settingsTable.add(leftColumnLabel(serverConstants.managementURL() + ":"));
    settingsTable.add(new Label(server.getAgentUrl()));

    settingsTable.add(leftColumnLabel(serverConstants.groups() + ":"));
    InlineFlowPanel groups = new InlineFlowPanel();
    // Separators go before every name except the first, so groups Dev and QA render as "Dev", ",
    // ", "QA"; an empty list shows "None".
    for (ServerGroup g : server.getGroups()) {
      if (groups.getWidgetCount() > 0) {
        groups.add(new Label(", "));
      }
      groups.add(new Label(g.getName()));
    }
    if (groups.getWidgetCount() == 0) groups.add(new Label("None"));
    settingsTable.add(groups);

    return settingsTable;
  }
  
  /**
   * Any non-null password counts as password login; every other case, including a null password,
   * is reported as public key.
   */
  private String getAuthenticationType(SecureShellDetails secureShellDetails) {
    if(secureShellDetails.getPassword() != null) {
      return "Username / Password";
    } else {
      return "Public Key";
    }
  }
  
  /**
   * For example, port 22 with a password gives "Port 22, Username / Password Authentication"; with
   * no SSH details it gives "Unconfigured".
   */
  protected final String getSSHDetailsDescription(Server server) {
    SecureShellDetails secureShellDetails = server.getSecureShellDetails();
    if(secureShellDetails != null) {
      return "Port " + secureShellDetails.getPort() + ", " + getAuthenticationType(secureShellDetails) + " Authentication";
    } else {
      return "Unconfigured";
    }
  }

  protected final String getServerProfileDescription(Server server) {
    String serverProfile = server.getServerProfile();
    if(serverProfile != null) {
      return serverProfile;
    } else {
      return "Unconfigured";
    }
  }
  
  /**
   * Same layout as the read-only view, but name and agent URL become validated text fields. The
   * row of one two-column empty label plus two empty labels fills four cells, so the button bar
   * starts a new row in the first column.
   */
  private LayoutContainer editableServerSettings() {
    settingsTable.add(leftColumnLabel(serverConstants.serverName() + ":"));

    serverName = new TextField<String>();
    serverName.setValidator(new FieldNotEmptyValidator());
    serverName.setAllowBlank(false);
    serverName.setValue(server.getName());
    serverName.setFieldLabel("serverName");
    serverName.setWidth(250);
    settingsTable.add(serverName);

    settingsTable.add(leftColumnLabel(serverConstants.serverID() + ":"));
    settingsTable.add(new Label(server.getMuleServerId()));

    settingsTable.add(leftColumnLabel(serverConstants.version() + ": "));
    settingsTable.add(new Label(server.getVersion()), colspan(3));

    settingsTable.add(leftColumnLabel(serverConstants.location() + ":"));
    settingsTable.add(new Label(server.getHostIp()));

    settingsTable.add(leftColumnLabel(serverConstants.serverStarted() + ":"));
    settingsTable.add(new Label(server.getStarted()));
    
    settingsTable.add(leftColumnLabel(serverConstants.agentURL() + ":"));
    agentUrl = new TextField<String>();
    
    agentUrl.setValidator(new FieldNotEmptyValidator() {
      
      final String AGENT_URL_PREFIX = "https://";

      @Override
      public String validate(Field<?> field, String value) {
        String message = super.validate(field, value);
        if(message != null) {
          return message;
        }

        if (!value.startsWith(AGENT_URL_PREFIX)) {
          return "Agent URL must start with " + AGENT_URL_PREFIX;
        }

        return null;
      }
    });
    agentUrl.setAllowBlank(false);
    agentUrl.setValue(server.getAgentUrl());
    agentUrl.setFieldLabel("agentUrl");
    agentUrl.setWidth(250);
    settingsTable.add(agentUrl);

    settingsTable.add(leftColumnLabel(serverConstants.groups() + ":"));
    settingsTable.add(createGroupsGridPanel());
    settingsTable.add(new Label(""), colspan(2));
    settingsTable.add(new Label(""));
    settingsTable.add(new Label(""));
    settingsTable.add(renderButtonBar());
    return settingsTable;
  }

  /**
   * Two-column layout: the group combo and Add button share the first row, and the grid spans both
   * columns below them. Groups move between allGroups (the choices offered) and groupStore (the
   * groups assigned) in both directions.
   */
  private LayoutContainer createGroupsGridPanel() {
    TableLayout layout = new TableLayout(2);
    layout.setCellVerticalAlign(Style.VerticalAlignment.TOP);
    layout.setCellHorizontalAlign(Style.HorizontalAlignment.LEFT);
    LayoutContainer container = new LayoutContainer(layout);

    final ListStore<ModelData> allGroups = new ListStore<ModelData>();
    allGroups.setMonitorChanges(true);

    XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {

      public void onSuccess(XsrfToken xsrfToken) {
        RemoteServerServiceAsync serverService = mmcModule.getMmcService();
        ((HasRpcToken) serverService).setRpcToken(xsrfToken);
        // Fills the choices asynchronously with every server group that groupStore does not
        // already hold, so the combo starts empty until the reply arrives.
        serverService.getServerGroups(false, new AbstractCallback<List<ServerGroup>>(menuPanel) {
          public void onCallSuccess(List<ServerGroup> groups) {
            for (ServerGroup g : groups) {
              if (groupStore.findModel(groupFactory.createModel(g)) == null) {
                allGroups.add(groupFactory.createModel(g));
              }
            }
          }
        });
      }
    });

    final ComboBox<ModelData> newGroupName = new ComboBox<ModelData>();

    final Button addGroupButton = new Button(serverConstants.add());
    // Disabled until a combo selection exists, since the handler adds selectedGroup and would
    // otherwise add nothing chosen.
    addGroupButton.setEnabled(false);
    addGroupButton.addSelectionListener(new SelectionListener<ButtonEvent>() {
      public void componentSelected(ButtonEvent ce) {
        // Moves the chosen group from the choices into the assigned list, then clears the combo.
        groupStore.add(selectedGroup);
        allGroups.remove(selectedGroup);
        newGroupName.clearSelections();
      }
    });

    newGroupName.setEmptyText(serverConstants.selectAGroup());
    newGroupName.setDisplayField("name");
    newGroupName.setWidth("170px");
    newGroupName.setStore(allGroups);
    newGroupName.setTypeAhead(true);
    newGroupName.setTriggerAction(ComboBox.TriggerAction.ALL);
    newGroupName.addSelectionChangedListener(new SelectionChangedListener<ModelData>() {
      public void selectionChanged(SelectionChangedEvent<ModelData> se) {
        addGroupButton.setEnabled(true);
        selectedGroup = se.getSelectedItem();
      }
    });

    container.add(newGroupName);
    container.add(addGroupButton);

    List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
    configs.add(new ColumnConfig("name", serverConstants.name(), 175));

    // Narrow second column that only shows a delete icon for each row; the cell click listener
    // treats column index 1 as the remove action.
    ColumnConfig actionConfig = new ColumnConfig("action", "", 25);
    actionConfig.setRenderer(new GridCellRenderer<ModelData>() {
      public Object render(ModelData model, String property, ColumnData config, int rowIndex,
          int colIndex, ListStore<ModelData> store, Grid<ModelData> grid) {
        return new Image("images/delete_config.gif");
      }
    });
    configs.add(actionConfig);

    ColumnModel cm = new ColumnModel(configs);

    // groups
    Grid<ModelData> grid = new Grid<ModelData>(groupStore, cm);
    grid.setStripeRows(true);
    grid.setAutoExpandColumn("name");
    grid.setBorders(true);
    grid.setHideHeaders(true);
    grid.setAutoHeight(true);

    grid.addListener(Events.CellClick, new Listener<BaseEvent>() {
      public void handleEvent(BaseEvent be) {
        GridEvent<?> ge = (GridEvent<?>) be;
        // A click in column 1 moves that row's group back into the choices so it can be added
        // again.
        if (ge.getColIndex() == 1) {
          ModelData data = groupStore.getAt(ge.getRowIndex());
          groupStore.remove(data);
          allGroups.add(data);
        }
      }
    });

    container.add(grid, colspan(2));

    return container;
  }

  /**
   * Returns the "name" property of the profile combo's value, or null when nothing is chosen.
   */
  protected final String getProfileName() {
    ModelData modelData = profile.getValue();
    if (modelData != null) {
      return extractNameFromCommandProfile(modelData);
    } else {
      return null;
    }
  }

  protected final String extractNameFromCommandProfile(ModelData model) {
    return (String) model.get("name");
  }

  /**
   * The set differences come from removeAll, which uses ServerGroup equality. For example, old [A,
   * B] and new [B, C] give added [C] and removed [A]. The edited fields are written into server
   * before any call is sent.
   */
  private void save() {
      List<ServerGroup> oldGroups = server.getGroups();
      List<ServerGroup> newGroups = asList(groupFactory.createModel(groupStore.getModels()));

      List<ServerGroup> addedGroups = new LinkedList<ServerGroup>(newGroups);
      addedGroups.removeAll(oldGroups);

      List<ServerGroup> removedGroups = new LinkedList<ServerGroup>(oldGroups);
      removedGroups.removeAll(newGroups);

      server.setName((String) serverName.getValue());
      server.setGroups(newGroups);
      server.setAgentUrl((String) agentUrl.getValue());

      List<String> serverId = new LinkedList<String>();
      serverId.add(server.getId());

      // Sends one addToGroup call for each added group and one removeFromGroup call for each
      // removed group. These calls are not awaited before saveServer is sent.
      for (ServerGroup addedGroup : addedGroups) {
        mmcModule.getMmcService().addToGroup(serverId, addedGroup.getId(),
            new AbstractCallback<Void>(menuPanel) {
              @Override
              public void onCallSuccess(Void o) {
              }
            });
      }

      for (ServerGroup removedGroup : removedGroups) {
        mmcModule.getMmcService().removeFromGroup(serverId, removedGroup.getId(),
            new AbstractCallback<Void>(menuPanel) {
              @Override
              public void onCallSuccess(Void o) {
              }
            });
      }

    XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {

      public void onSuccess(XsrfToken xsrfToken) {
        RemoteServerServiceAsync serverService = mmcModule.getMmcService();
        ((HasRpcToken) serverService).setRpcToken(xsrfToken);
        // On success, the menu and group list are refreshed, the panel heading shows the new name,
        // and the app navigates back to the server page with a confirmation. Non-RPC failures only
        // show a generic message.
        serverService.saveServer(server, new AbstractCallback<Void>(menuPanel) {
          public void onCallSuccess(Void v) {
          	menuPanel.updateServer(server);
          	menuPanel.refreshGroups();
            serverInfoPanel.getContentPanel().setHeadingHtml(ServerInfoPanel.SERVER_PANEL_LABEL + server.getName());
    
            loadServerData(true);
            mmcModule.getGalaxy().setInfoMessageAndGoto("server/" + server.getId(), "Server Settings Saved.");
          }

          public void onCallFailure(Throwable caught) {
            if (caught instanceof RPCException) {
              super.onCallFailure(caught);
            } else {
              menuPanel.setMessage("Error saving server settings.");
            }
          }
        });
      }
    });
  }

  /**
   * Called when the edited groups differ from the saved ones; save runs only if the user answers
   * yes.
   */
  protected void warnSaveServer() {
    Listener<MessageBoxEvent> l = new Listener<MessageBoxEvent>() {
      public void handleEvent(MessageBoxEvent ce) {
        Button btn = ce.getButtonClicked();
        if ("yes".equals(btn.getItemId())) {
          save();
        }
      }
    };
    
      MessageBox.confirm(serverConstants.confirm(), serverConstants.servers_AddToGroupConf(), l);
  }

  /**
   * Each model's bean is itself a BeanModel, and its bean is the ServerGroup, so two unwraps are
   * needed per element. An empty input gives an empty list.
   */
  protected static List<ServerGroup> asList(List<BeanModel> beanmodels) {
    List<ServerGroup> list = new ArrayList<ServerGroup>();

    for (BeanModel sg : beanmodels) {
      BeanModel sgx = (BeanModel) sg.getBean();
      ServerGroup a = (ServerGroup) sgx.getBean();
      list.add(a);
    }

    return list;
  }

  /**
   * The confirmation text depends on the server's last health status: "ok" gets the normal prompt,
   * and any other status gets the server-down prompt.
   */
  protected void warnUnregisterSelectedServers() {
    Listener<MessageBoxEvent> l = new Listener<MessageBoxEvent>() {
      public void handleEvent(MessageBoxEvent ce) {
        Button btn = ce.getButtonClicked();
        if ("yes".equals(btn.getItemId())) {
          unregisterServer();
        }
      }
    };

    String message;
    if("ok".equals(server.getHealth().getLastStatus())) {
      message = serverConstants.servers_UnregisterConf();
    } else {
      message = serverConstants.servers_UnregisterDownConf();
    }

    MessageBox.confirm(serverConstants.confirm(), message, l);
  }

  /**
   * Shows a wait box while the agent is contacted, and both outcomes close it. Success removes the
   * server from the menu and goes to the server list, while failure returns to this server's page
   * with the error message.
   */
  protected void unregisterServer() {
    List<String> selectedList = new ArrayList<String>();
    selectedList.add(server.getId());

    final MessageBox box = MessageBox.wait(serverConstants.progress(), serverConstants.unregisteringYourServer(),
    		serverConstants.communicatingWithAgent());

    mmcModule.getMmcService().unregisterServers(selectedList,
        new AbstractCallback<Map<String, Exception>>(menuPanel) {
          public void onCallFailure(Throwable caught) {
            super.onFailure(caught);
            box.close();
            mmcModule.getGalaxy().setMessageAndGoto("server/" + server.getId(), caught.getMessage());
          }

          public void onCallSuccess(Map<String, Exception> errors) {
            box.close();
            menuPanel.unregisterServer(serverFactory.createModel(server));
            mmcModule.getGalaxy().setMessageAndGoto("servers/all", serverConstants.serverHasBeenUnregistered());
          }
        });
  }

}
