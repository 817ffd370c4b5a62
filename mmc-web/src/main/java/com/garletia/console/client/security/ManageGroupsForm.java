/*
 * A GWT/GXT form for creating or editing a console group, with its name, description, global
 * permissions and per-server-group permissions. showPage picks new or existing mode and fetches
 * data through an XSRF-token RPC call. When the data arrives, renderMainPanel builds the widgets
 * from the shared permissions object. Checkbox state is written back into the WPermissionGrant
 * objects in two cases: when the server group selection changes, and just before savePermissions
 * sends everything back. A grant value of 1 means checked; unchecked grants get -1 or 0 depending
 * on the selected server group.
 */
package com.garletia.console.client.security;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BaseModel;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.CheckBoxListView;
import com.extjs.gxt.ui.client.widget.Label;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.button.ButtonBar;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.garletia.console.XSRFUtils;
import com.garletia.console.client.AdministrationConstants;
import com.garletia.console.client.AdministrationMessages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.mule.galaxy.ee.common.dto.GroupConsolePermissions;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerGroupsAndPermissions;
import org.mule.galaxy.ee.common.rpc.RemoteServerServiceAsync;
import org.mule.galaxy.web.client.admin.AdministrationPanel;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.panel.AbstractFlowComposite;
import org.mule.galaxy.web.client.ui.panel.FullContentPanel;
import org.mule.galaxy.web.client.ui.panel.InlineHelpPanel;
import org.mule.galaxy.web.client.ui.panel.PaddedContentPanel;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.rpc.AbstractCallback;
import org.mule.galaxy.web.rpc.WGroup;
import org.mule.galaxy.web.rpc.WPermission;
import org.mule.galaxy.web.rpc.WPermissionGrant;

public class ManageGroupsForm extends AbstractFlowComposite  {

    private AdministrationPanel menuPanel;
    /**
     * True when the page was opened with "new". It stops the name and description being prefilled
     * and picks the "add" heading.
     */
    private boolean newItem;
    /**
     * Shared model that the widgets read from and write back into. It is null until one of the
     * fetch callbacks sets it, so renderMainPanel must not run before then.
     */
    private GroupConsolePermissions permissions;
    private final RemoteServerServiceAsync serverService;
    private CheckBoxListView<ModelData> globalPerms;
    private TextField<String> nameTB;
    private TextField<String> descriptionTB;
    private ListStore<ModelData> serverGroupStore;
    private CheckBoxListView<ModelData> serverGroupPerms;
    /**
     * Synthetic "All" combo entry, created by getServerGroupStore. Selecting it makes the server
     * checklist edit the SERVER_ grants in the global grant list.
     */
    private ModelData all;
    /**
     * Server group whose grants the server checklist currently shows. It stays null until
     * createServerGroupPermList is first called with a non-null model.
     */
    private ServerGroup selectedGroup;
    /**
     * Holds the server permission checklist, which is rebuilt and swapped in on each server group
     * change.
     */
    private SimplePanel serverGroupPermListContainer;
    
    private static final AdministrationConstants administrationConstants = GWT.create(AdministrationConstants.class);
    private static final AdministrationMessages administrationMessages = GWT.create(AdministrationMessages.class);




    public ManageGroupsForm(AdministrationPanel menuPanel, RemoteServerServiceAsync serverService) {
        this.menuPanel = menuPanel;
        this.serverService = serverService;
    }



    @Override
    public void showPage(List<String> params) {
        super.showPage(params);
        // With no parameters nothing is fetched, so no form is rendered.
        if (params.size() > 0) {
            String param = params.get(0);
            // "new" starts a blank group; any other first parameter is treated as the id of an
            // existing group.
            if ("new".equals(param)) {
                newItem = true;
                fetchPermissions();
            } else {
                newItem = false;
                fetchItem(param);
            }

        }

    }

    private void fetchPermissions() {
      // The XSRF token is installed on the service before each RPC; the cast requires
      // serverService to implement HasRpcToken.
      XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
      {
        @Override
        public void onSuccess(XsrfToken xsrfToken)
        {
           ((HasRpcToken) serverService).setRpcToken(xsrfToken);
           serverService.getServerGroupsAndPermissions(new AbstractCallback<ServerGroupsAndPermissions>(menuPanel) {
             @Override
             protected void onCallSuccess(ServerGroupsAndPermissions result) {
                 initNewPermissions(result);
                 renderMainPanel();
             }
            });
        }
      } );
    }

    /**
     * Builds a blank permission set for a new group. Every global grant starts at -1, and each
     * server group gets its own full list of grants at 0. For example, three permissions and two
     * server groups give three global grants plus two lists of three.
     */
    protected void initNewPermissions(ServerGroupsAndPermissions result) {
        permissions = new GroupConsolePermissions();
        permissions.setGroup(new WGroup());
        permissions.setGrants(getEmptyGrants(result.getPermissions(), -1));
        permissions.setServerGroupGrants(new HashMap<ServerGroup, Collection<WPermissionGrant>>());
        for (ServerGroup g : result.getServerGroups()) {
            permissions.getServerGroupGrants().put(g, getEmptyGrants(result.getPermissions(), 0));
        }
    }

    /**
     * Creates one new grant per permission, in input order, all set to defaultGrant. An empty
     * permission list yields an empty collection.
     */
    private Collection<WPermissionGrant> getEmptyGrants(List<WPermission> permissions, int defaultGrant) {
        List<WPermissionGrant> grants = new ArrayList<WPermissionGrant>();
        for (WPermission permission : permissions) {
            WPermissionGrant grant = new WPermissionGrant();
            grant.setPermission(permission);
            grant.setGrant(defaultGrant);
            grants.add(grant);
        }
        return grants;
    }


    protected void fetchItem(final String groupId) {
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
        {
          @Override
          public void onSuccess(XsrfToken xsrfToken)
          {
             ((HasRpcToken) serverService).setRpcToken(xsrfToken);
             // The fetched object replaces permissions wholesale before rendering, so the new and
             // edit paths render from the same structure.
             serverService.getPermissions(groupId, new AbstractCallback<GroupConsolePermissions>(menuPanel) {
               @Override
               public void onCallSuccess(GroupConsolePermissions groupPermissions) {
                 permissions = groupPermissions;
                 renderMainPanel();
               }
             });
          }
        });
    }

    private void renderMainPanel() {
        // The group named exactly "Administrators" is shown read-only. The heading uses the view
        // label, and Save is disabled with an explanatory tooltip.
        final boolean isUberGroup = "Administrators".equals(permissions.getGroup().getName());
        FullContentPanel contentPanel = new FullContentPanel();
        final String label = isUberGroup ? administrationConstants.viewGroup() : administrationConstants.editGroup();
        // For an existing group the heading is the label with the name appended directly, e.g.
        // editGroup() followed by "Ops". New groups use addGroup() alone.
        String heading = newItem ? administrationConstants.addGroup() : label + permissions.getGroup().getName();
        contentPanel.setHeading(heading);
        contentPanel.setTopComponent(new InlineHelpPanel(administrationConstants.rolesTip()));

        PaddedContentPanel main = new PaddedContentPanel();
        main.setLayout(new FormLayout());

        nameTB = new TextField<String>();
        nameTB.setId("MANAGE_GROUP_NAME_ID");
        // Blank names fail validation, and validate() checks only this field before saving.
        nameTB.setAllowBlank(false);
        if (!newItem) {
            nameTB.setValue(permissions.getGroup().getName());
        }
        nameTB.setFieldLabel(administrationConstants.name());
        main.add(nameTB);

        descriptionTB = new TextField<String>();
        descriptionTB.setId("MANAGE_GROUP_DESCRIPTION_ID");
        descriptionTB.setFieldLabel(administrationConstants.description());
        if (!newItem) {
            descriptionTB.setValue(permissions.getGroup().getDescription());
        }
        main.add(descriptionTB);
        
        
        TableLayout layout = new TableLayout(2);
        layout.setCellSpacing(10);
        layout.setCellVerticalAlign(Style.VerticalAlignment.MIDDLE);
        LayoutContainer groupPanel = new LayoutContainer(layout);
        
        LayoutContainer globalPermsContainer = new LayoutContainer();
        globalPerms = new CheckBoxListView<ModelData>();
        globalPerms.setId("MANAGE_GROUP_COMBO_SERVER_GROUP_PERMISSIONS_ID");
        globalPerms.setDisplayProperty("name");
        globalPerms.setHeight(300);
        globalPermsContainer.add(globalPerms);
        // true routes this bar's select-all/none buttons to the global checklist.
        globalPermsContainer.add(createButtonBar("MANAGE_GROUP_GLOBAL_PERMISSION_", true));
        ComboBox<ModelData> serverGroupCombo = new ComboBox<ModelData>() {
            protected void onRender(Element parent, int index) {
                super.onRender(parent, index);
                getListView().setId("MANAGE_GROUP_GLOBAL_PERMISSIONS_COMBO_LIST_ID");
            }
        };
        serverGroupCombo.setId("MANAGE_GROUP_GLOBAL_PERMISSIONS_COMBO_ID");
        serverGroupCombo.setDisplayField("name");
        serverGroupCombo.setValueField("object");
        serverGroupCombo.setTriggerAction(ComboBox.TriggerAction.ALL);
        serverGroupCombo.setEditable(false);
        
        // Besides building the store, this call assigns the field all, which the next line and
        // createServerGroupPermList(all) depend on. Keep it before both.
        serverGroupStore = getServerGroupStore(permissions.getServerGroupGrants().keySet());
        serverGroupCombo.setStore(serverGroupStore);
        serverGroupCombo.setValue(all);

        Label sgLabel = new Label(administrationConstants.serverGroupPermissions());
        sgLabel.setId("MANAGE_GROUP_LABEL_SERVER_GROUP_PERMISSIONS_ID");
        HorizontalPanel horizontalSelector = new HorizontalPanel();
        horizontalSelector.add(sgLabel);
        horizontalSelector.add(newSpacer());
        horizontalSelector.add(serverGroupCombo);
        LayoutContainer serverGroupPermContainer = new LayoutContainer();
        serverGroupPermListContainer = new SimplePanel();
        serverGroupPermListContainer.getElement().setId("MANAGE_GROUP_SERVER_GROUP_PERMISSIONS_ID");
        // Switching groups first stores the current checkboxes into the previous group's grants;
        // only then is the list rebuilt for the new one.
        serverGroupCombo.addSelectionChangedListener(new SelectionChangedListener<ModelData>() {
            @Override
            public void selectionChanged(SelectionChangedEvent<ModelData> se) {
                onSelectServerGroup(se.getSelectedItem());
            }
        });
        serverGroupPermContainer.add(serverGroupPermListContainer);
        // false makes these buttons act on whichever server checklist is current when clicked,
        // since serverGroupPerms is replaced on each switch.
        serverGroupPermContainer.add(createButtonBar("MANAGE_GROUP_SERVER_GROUP_PERMISSION_", false));

        
        Label globalPermissionsLabel = new Label(administrationConstants.globalPermissions());
        globalPermissionsLabel.setId("MANAGE_GROUP_LABEL_GLOBAL_PERMISSIONS_ID");
        groupPanel.add(globalPermissionsLabel);
        groupPanel.add(horizontalSelector);
        groupPanel.add(globalPermsContainer);
        groupPanel.add(serverGroupPermContainer);
        
        AdapterField groupAdapter = new AdapterField(groupPanel);
        groupAdapter.setHideLabel(true);
        main.add(groupAdapter);

        ButtonBar bb = new ButtonBar();
        Button saveButton = new Button(administrationConstants.save());
        saveButton.setId("MANAGE_GROUP_BUTTON_SAVE_ID");
        if (isUberGroup) {
            saveButton.setToolTip(administrationMessages.cannotChangePermissions(permissions.getGroup().getName()));
        }
        // Apart from the disabled Save, the widgets stay editable for the read-only group; edits
        // just cannot be submitted.
        saveButton.setEnabled(!isUberGroup);
        saveButton.addSelectionListener(new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent buttonEvent) {
                if (validate()) {
                    // Saving only happens when the name is non-blank.
                    save();
                }
            }
        });
        Button cancelButton = new Button(administrationConstants.cancel());
        cancelButton.setId("MANAGE_GROUP_BUTTON_CANCEL_ID");
        cancelButton.addSelectionListener(new SelectionListener<ButtonEvent>() {

            @Override
            public void componentSelected(ButtonEvent be) {
                // Navigates back to the groups page without sending anything; local edits to
                // permissions are discarded with the form.
                menuPanel.getGalaxy().setInfoMessageAndGoto("groups", administrationConstants.actionCanceled());
            }
        });
        bb.add(saveButton);
        bb.add(cancelButton);
        
        main.add(bb);
        contentPanel.add(main);
        panel.add(contentPanel);
        // Must run after panel.add, because it fills serverGroupPermListContainer. It starts with
        // "All" selected, so selectedGroup points at all's ServerGroup.
        createServerGroupPermList(all);
        populatePermissionStore(globalPerms, permissions.getGrants(), false);
    }

    /**
     * Button ids are the prefix plus SELECT_ALL or SELECT_NONE, e.g.
     * MANAGE_GROUP_GLOBAL_PERMISSION_SELECT_ALL.
     */
    private ToolbarButtonBar createButtonBar(String preffixId, final boolean global) {
        ToolbarButtonBar buttonBar = new ToolbarButtonBar();
        ToolbarButton selectAll = new ToolbarButton(administrationConstants.selectAll());
        selectAll.setId(preffixId + "SELECT_ALL");
        selectAll.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
            public void componentSelected(ToolbarButtonEvent ce) {
                updateSelection(global, true);
            }
        });
        buttonBar.add(selectAll);
        ToolbarButton unsselectAll = new ToolbarButton(administrationConstants.unselectAll());
        unsselectAll.setId(preffixId + "SELECT_NONE");
        unsselectAll.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
            public void componentSelected(ToolbarButtonEvent ce) {
                updateSelection(global, false);
            }
        });
        buttonBar.add(unsselectAll);
        return buttonBar;
    }


    /**
     * Only checkbox state changes here; grants are updated later by updateGrants.
     */
    protected void updateSelection(boolean global, boolean selectAll) {
        CheckBoxListView<ModelData> list = global ? globalPerms : serverGroupPerms;
        for (ModelData d : list.getStore().getModels()) {
            list.setChecked(d, selectAll);
        }
    }

    /**
     * A null selection keeps the previous selectedGroup. A fresh CheckBoxListView is created each
     * time, and the container is cleared so only one list is shown.
     */
    private void createServerGroupPermList(ModelData selected) {
        if (selected != null) {
            selectedGroup = (ServerGroup) selected.get("object");
        }
        serverGroupPerms = new CheckBoxListView<ModelData>();
        serverGroupPerms.setDisplayProperty("name");
        serverGroupPerms.setHeight(300);
        Collection<WPermissionGrant> grants = getSelectedGrants();
        serverGroupPermListContainer.clear();
        serverGroupPermListContainer.add(serverGroupPerms);
        populatePermissionStore(serverGroupPerms, grants, true);
    }


    /**
     * Order matters: updateGrantsForSelectedGroup must read the old list and old selectedGroup
     * before createServerGroupPermList replaces both.
     */
    protected void onSelectServerGroup(ModelData selectedItem) {
        updateGrantsForSelectedGroup();
        createServerGroupPermList(selectedItem);
    }

    /**
     * Copies the server checklist state into the grants of selectedGroup, or into the global
     * grants when getSelectedGrants falls back.
     */
    private void updateGrantsForSelectedGroup() {
        List<ModelData> checkedModels = serverGroupPerms.getChecked();
        Collection<WPermissionGrant> grants = getSelectedGrants();
        updateGrants(checkedModels, grants);
    }

    /**
     * Only non-SERVER_ global grants are updated from the global checklist, because that list
     * never shows SERVER_ entries. Including them would reset SERVER_ grants set through the "All"
     * server list.
     */
    private void updateGlobalGrants() {
        List<ModelData> checkedModels = globalPerms.getChecked();
        Collection<WPermissionGrant> grants = permissions.getGrants();
        List<WPermissionGrant> filtered = new ArrayList<WPermissionGrant>();
        for (WPermissionGrant grant : grants) {
            if (!grant.getPermission().getName().startsWith("SERVER_")) {
                filtered.add(grant);
            }
        }
        updateGrants(checkedModels, filtered);
    }

    /**
     * Checked grants become 1. Unchecked ones become -1 while "All" is selected (reference
     * comparison with all's object) and 0 for a specific server group. For example, an unchecked
     * SERVER_ grant under "All" ends up at -1.
     */
    private void updateGrants(List<ModelData> checkedModels, Collection<WPermissionGrant> grants) {
        for (WPermissionGrant grant : grants) {
            boolean checked = isChecked(checkedModels, grant);
            if (checked) {
                grant.setGrant(1);
            } else {
                // This is a reference comparison, so only the exact object created in
                // getServerGroupStore counts as "All".
                if (selectedGroup == all.<ServerGroup>get("object")) {
                    grant.setGrant(-1);
                } else {
                    grant.setGrant(0);
                }
            }
         }

    }

    private boolean isChecked(List<ModelData> checkedModels, WPermissionGrant grant) {
        for (ModelData data : checkedModels) {
            // Each checklist model stores the grant instance itself under "object", so matching
            // finds the very grant objects held in permissions.
            if (grant.equals(data.get("object"))) {
                return true;
            }
        }
        return false;
    }

    private Collection<WPermissionGrant> getSelectedGrants() {
        // If the map has no entry for the selected group, such as the synthetic "All" group, the
        // global grant list is used. The server checklist then edits the SERVER_ entries of the
        // global grants.
        Collection<WPermissionGrant> grants = permissions.getServerGroupGrants().get(selectedGroup);
        if (grants == null) {
            grants = permissions.getGrants();
        }
        return grants;
    }

    private boolean validate() {
        boolean isOk = true;
        isOk &= nameTB.validate();
        return isOk;
    }

    private ListStore<ModelData> getServerGroupStore(Collection<ServerGroup> groups) {
        ListStore<ModelData> store = new ListStore<ModelData>();
        // Each call replaces all, so models from an older store no longer match it in
        // updateGrants.
        all = new BaseModel();
        all.set("name", "All");
        all.set("object", new ServerGroup("all", "All"));
        store.add(all);

        for (ServerGroup g : groups) {
            BaseModel model = new BaseModel();
            model.set("id", g.getId());
            model.set("name", g.getName());
            model.set("object", g);
            store.add(model);
        }
        // Sorting by name can place "All" anywhere among the server groups, not necessarily first.
        store.sort("name", Style.SortDir.ASC);
        return store;
    }

    private ListStore<ModelData> populatePermissionStore(CheckBoxListView<ModelData> list, Collection<WPermissionGrant> grants, boolean server) {
        ListStore<ModelData> store = new ListStore<ModelData>();
        // Each call installs a new store on the list, so any earlier store's models are dropped
        // from the view.
        list.setStore(store);
        store.setMonitorChanges(true);
        clearAndPopulateGrants(list, grants, server);
        return store;
    }

    private void clearAndPopulateGrants(CheckBoxListView<ModelData> list, Collection<WPermissionGrant> grants, boolean server) {
        ListStore<ModelData> store = list.getStore();
        store.removeAll();
        for (WPermissionGrant grant : grants) {
            // server=true keeps only permissions whose name starts with "SERVER_", and false keeps
            // the rest. Every grant therefore appears in exactly one of the two checklists.
            if ((server && grant.getPermission().getName().startsWith("SERVER_")) 
                            || (!server && !grant.getPermission().getName().startsWith("SERVER_"))) {
                BaseModel model = new BaseModel();
                model.set("name", grant.getPermission().getDescription());
                model.set("object", grant);
                store.add(model);
            }
        }
        // Items are sorted by description before check states are applied. Only grants equal to 1
        // are checked, so both 0 and -1 show unchecked.
        store.sort("name", Style.SortDir.ASC);
        for (ModelData model : store.getModels()) {
            WPermissionGrant grant = (WPermissionGrant) model.get("object");
            if (grant.getGrant() == 1) {
                list.setChecked(model, true);
            }
        }
    }


    private void save() {
        // The server list must be saved first. Under "All" it writes every global grant and sets
        // the non-SERVER_ ones to -1, because they are absent from its checked list.
        // updateGlobalGrants then restores those from the global checklist.
        updateGrantsForSelectedGroup();
        updateGlobalGrants();
        permissions.getGroup().setName(nameTB.getValue());
        permissions.getGroup().setDescription(descriptionTB.getValue());
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
        {
          @Override
          public void onSuccess(XsrfToken xsrfToken)
          {
             ((HasRpcToken) serverService).setRpcToken(xsrfToken);
             serverService.savePermissions(permissions, new AbstractCallback<Object>(menuPanel){

              @Override
              protected void onCallSuccess(Object result) {
                // On success the user is sent back to the groups page with a confirmation message.
                // Failures are left to AbstractCallback.
                menuPanel.getGalaxy().setInfoMessageAndGoto("groups", administrationConstants.permissionsSaved());
                
              }
              
          });
          }
        });
    }



}
