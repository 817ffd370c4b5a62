/*
 * Lists user groups in a grid where the user can filter, open, create and delete them. doShowPage
 * gets an XSRF token, puts it on the security service and fetches the groups. showGroups then
 * builds the store, checkbox selection model, grid, search field and toolbar. The store and
 * selectionModel fields link that build step to the later delete path: warnDelete asks for
 * confirmation, and deleteSelected sends the selected ids and removes those rows from the store
 * once the call succeeds. The delete button is enabled only while at least one group is selected
 * and none of them is named "Administrators".
 */
package com.garletia.console.client.security;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.store.Store;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.console.XSRFUtils;
import com.garletia.console.client.AdministrationConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.mule.galaxy.ee.common.util.WidgetUtil;
import org.mule.galaxy.web.client.admin.AbstractAdministrationComposite;
import org.mule.galaxy.web.client.admin.AdministrationPanel;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.field.SearchStoreFilterField;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.FullContentPanel;
import org.mule.galaxy.web.client.ui.panel.InlineHelpPanel;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.client.ui.renderer.FauxLinkRenderer;
import org.mule.galaxy.web.rpc.AbstractCallback;
import org.mule.galaxy.web.rpc.RemoteSecurityServiceAsync;
import org.mule.galaxy.web.rpc.WGroup;

public class GroupListPanel extends AbstractAdministrationComposite {

    /**
     * Localized strings come from GWT deferred binding, and the confirmation message below is read
     * from them once, when the class initializes.
     */
    private static final AdministrationConstants administrationConstants = GWT.create(AdministrationConstants.class);

    /**
     * These property names of the WGroup bean model serve as grid column ids, and the name
     * property is also what the search filter matches on.
     */
    private static final String COLUMN_SOURCE_NAME = "name";
    private static final String COLUMN_SOURCE_DESCRIPTION = "description";
    public static final String MESSAGE_CONFIRM_GROUP_DELETION = administrationConstants.deleteSelectedUserGroup();

    private final AdministrationPanel adminPanel;
    /**
     * The selection model, delete button and store are assigned only in showGroups, so the
     * selection and delete methods depend on the groups having been loaded first.
     */
    private CheckBoxSelectionModel<BeanModel> selectionModel;
    private ToolbarButton deleteBtn;
    private ListStore<BeanModel> store;

    public GroupListPanel(AdministrationPanel administrationPanel) {
        super(administrationPanel);
        this.adminPanel = administrationPanel;
    }

    @Override
    public void doShowPage() {
        // The superclass page setup runs before the asynchronous fetch starts.
        super.doShowPage();

        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            @Override
            public void onSuccess(XsrfToken xsrfToken) {
                // The fresh token is set on the service before getGroups so that the request
                // carries it, and the cast requires the service proxy to implement HasRpcToken.
                RemoteSecurityServiceAsync securityService = adminPanel.getSecurityService();
                ((HasRpcToken) securityService).setRpcToken(xsrfToken);
                securityService.getGroups(new AbstractCallback<Collection<WGroup>>(adminPanel) {
                    public void onCallSuccess(Collection<WGroup> result) {
                        showGroups(result);
                    }
                });
            }
        });
    }

    /**
     * Each call builds a new content panel and appends it to the inherited panel.
     */
    private void showGroups(Collection<WGroup> groups) {
        final ContentPanel contentPanel = new FullContentPanel();
        contentPanel.setHeadingHtml(administrationConstants.userGroups());
        contentPanel.setId("GROUP_LIST_PANEL_USER_GROUPS_CONTENT_ID");
        contentPanel.setTopComponent(new InlineHelpPanel(administrationConstants.rolesTip()));

        // The factory wraps each WGroup in a BeanModel, which lets the cell-click handler get the
        // WGroup back with getBean.
        BeanModelFactory factory = BeanModelLookup.get().getFactory(WGroup.class);
        List<BeanModel> list = factory.createModel(groups);
        store = new ListStore<BeanModel>();
        store.add(list);

        List<ColumnConfig> columns = new ArrayList<ColumnConfig>();

        selectionModel = new CheckBoxSelectionModel<BeanModel>();
        // The model is bound to the store so that selection follows the store's contents.
        selectionModel.bind(store);
        selectionModel.addSelectionChangedListener(new SelectionChangedListener<BeanModel>() {
            public void selectionChanged(SelectionChangedEvent<BeanModel> sce) {
                List<BeanModel> selected = sce.getSelection();
                // With "Developers" and "Administrators" both selected the loop stops at the
                // second one and the button is disabled; with only "Developers" it is enabled, and
                // with nothing selected it is disabled.
                boolean isUberGroup = false;
                for (BeanModel group : selected) {
                    String groupName = group.get("name");
                    if ("Administrators".equals(groupName)) {
                        isUberGroup = true;
                        break;
                    }
                }
                toggleToolbarButtons(selected.size() > 0 && !isUberGroup);
            }
        });
        // The checkbox column is added first, so it takes index 0 and the name column becomes
        // index 1, which the cell-click handler depends on.
        columns.add(selectionModel.getColumn());

        ColumnConfig config = new ColumnConfig(COLUMN_SOURCE_NAME, administrationConstants.name(), 200);
        config.setRenderer(new FauxLinkRenderer());
        columns.add(config);
        config = new ColumnConfig(COLUMN_SOURCE_DESCRIPTION, administrationConstants.description(), 400);
        columns.add(config);

        ColumnModel columnModel = new ColumnModel(columns);

        Grid<BeanModel> grid = new BasicGrid<BeanModel>(store, columnModel);
        grid.setId("GROUP_LIST_PANEL_USER_GROUPS_GRID_ID");
        grid.addPlugin(selectionModel);
        grid.addListener(Events.CellClick, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent be) {
                GridEvent ce = (GridEvent) be;
                // Index 1 is the name column only while the checkbox column stays first, so
                // reordering the columns changes which clicks navigate.
                if (ce.getColIndex() == 1) {
                    BeanModel item = store.getAt(ce.getRowIndex());
                    WGroup group = item.getBean();
                    // For a group with id "42" this pushes the history token "groups/42".
                    History.newItem("groups/" + group.getId());
                }
            }
        });
        // The checkbox model is both a grid plugin and the grid's selection model, so its checkbox
        // column and the row selection run through one object.
        grid.setSelectionModel(selectionModel);

        SearchStoreFilterField<BeanModel> filter = new SearchStoreFilterField<BeanModel>() {
            protected boolean doSelect(Store<BeanModel> store, BeanModel parent,
                                       BeanModel record, String property,
                                       String filter) {
                // The match is a case-insensitive substring test, so typing "adm" keeps
                // "Administrators".
                String name = record.get(COLUMN_SOURCE_NAME);
                name = name.toLowerCase();
                return name.indexOf(filter.toLowerCase()) != -1;
            }
        };
        filter.setId("GROUP_LIST_PANEL_USER_GROUPS_SEARCH_ID");
        filter.bind(store);

        ToolbarButtonBar toolbar = new ToolbarButtonBar();
        toolbar.setId("GROUP_LIST_PANEL_USER_GROUPS_BAR_ID");
        toolbar.add(filter);
        // The fill item pushes the buttons after it to the right end of the toolbar.
        toolbar.add(new FillToolItem());
        // The enabled state of this button is changed only through toggleToolbarButtons, which the
        // selection listener calls.
        deleteBtn = new ToolbarButton();
        deleteBtn.setId("GROUP_LIST_PANEL_USER_GROUPS_BUTTON_DELETE_ID");
        deleteBtn.setText(administrationConstants.delete());
        deleteBtn.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
            public void componentSelected(ToolbarButtonEvent ce) {
                warnDelete();
            }
        });
        toolbar.add(deleteBtn);

        // New
        ToolbarButton newButton = createToolbarHistoryButton(administrationConstants.newBtn(), "groups/new");
        // The New button navigates to the "groups/new" history token.
        newButton.setId("GROUP_LIST_PANEL_USER_GROUPS_BUTTON_NEW_ID");
        toolbar.add(newButton);
        contentPanel.add((Widget) toolbar);

        contentPanel.add((Widget) grid);

        // Put into panel
        panel.add(contentPanel);
    }


    /**
     * The confirm box calls the listener for whichever button is pressed, so the item id is
     * checked and only the "yes" button goes on to delete.
     */
    protected void warnDelete() {
    	Listener<MessageBoxEvent> listener = new Listener<MessageBoxEvent>() {
			@Override
			public void handleEvent(MessageBoxEvent be) {
				Button btn = be.getButtonClicked();
				if("yes".equals(btn.getItemId())) {
					deleteSelected();
				}
			}
    	};
        MessageBox.confirm(administrationConstants.confirm(), MESSAGE_CONFIRM_GROUP_DELETION, listener);
    }

    /**
     * Each delete asks for its own XSRF token and sets it on the service before calling
     * deleteGroups.
     */
    protected void deleteSelected() {
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            @Override
            public void onSuccess(XsrfToken xsrfToken) {
                RemoteSecurityServiceAsync securityService = adminPanel.getSecurityService();
                ((HasRpcToken) securityService).setRpcToken(xsrfToken);
                // The ids are collected from the selection at the moment the remote call is made.
                securityService.deleteGroups(getSelectedGroups(), new AbstractCallback(adminPanel) {
                    protected void onCallSuccess(Object o) {
                        // The rows removed are those selected when the success reply arrives, and
                        // the store changes only if the server call succeeded.
                        for (BeanModel group : selectionModel.getSelectedItems()) {
                            store.remove(group);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the "id" property of every selected model, cast to String and kept in selection
     * order; an empty selection gives an empty list.
     */
    private List<String> getSelectedGroups() {
        List<BeanModel> selected = selectionModel.getSelectedItems();
        List<String> ids = new ArrayList<String>();
        for(BeanModel group : selected) {
            ids.add((String) group.get("id"));
        }
        return ids;
    }

    protected void toggleToolbarButtons(boolean state) {
    	// The delete button is passed as a one-element list together with the requested state.
    	WidgetUtil.setComponentState(Arrays.asList(deleteBtn), state);
    }
}
