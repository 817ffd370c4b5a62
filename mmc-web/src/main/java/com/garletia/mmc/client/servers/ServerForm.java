/*
 * Builds a form that registers a server with the MMC service. doShowPage lays out name and agent
 * URL fields, a group combo filled by loadGroups, and add and cancel buttons; cancel goes back to
 * the server list. register validates both fields, trims them and takes at most one group id. It
 * disables the add button while the XSRF-guarded register call runs. On success it refreshes the
 * menu's groups and opens the new server's page. On failure it shows a pairing message or a
 * general one with the error's text.
 */
package com.garletia.mmc.client.servers;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.button.ButtonBar;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.form.Validator;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.garletia.console.XSRFUtils;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.ui.ServerConstants;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.ee.common.dto.PairingException;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.web.client.ui.panel.AbstractFlowComposite;
import org.mule.galaxy.web.client.ui.panel.FullContentPanel;
import org.mule.galaxy.web.client.ui.panel.InlineHelpPanel;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * Registers a Mule server ("servers/new"): its name, the URL of its agent and, optionally, the group it joins.
 * The console pairs with the agent at that URL; the new server is then shown.
 */
public class ServerForm extends AbstractFlowComposite {

    /**
     * Turns each ServerGroup bean into a BeanModel; the combo displays its name field and register
     * reads its id field.
     */
    private static final BeanModelFactory GROUP_FACTORY = BeanModelLookup.get().getFactory(ServerGroup.class);

    private final ServerMenuPanel menuPanel;
    private final ServerConstants serverConstants;

    /**
     * The fields and the add button are created by doShowPage, and register and its callbacks read
     * them, so they exist only once the page has been shown.
     */
    private TextField<String> nameField;
    private TextField<String> urlField;
    private ComboBox<BeanModel> groupCombo;
    private Button addButton;

    public ServerForm(ServerMenuPanel menuPanel) {
        this.menuPanel = menuPanel;
        this.serverConstants = menuPanel.getMmcModule().getServerConstants();
    }

    @Override
    public void doShowPage() {
        super.doShowPage();

        ContentPanel contentPanel = new FullContentPanel();
        contentPanel.setId("SERVER_FORM_ID");
        contentPanel.setHeadingHtml(serverConstants.newServer());
        contentPanel.setTopComponent(new InlineHelpPanel(serverConstants.newServerDlg_Tip(), 30));

        LayoutContainer form = new LayoutContainer(new FormLayout());
        form.setStyleAttribute("padding", "10px");

        nameField = new TextField<String>();
        nameField.setId("SERVER_FORM_NAME_ID");
        nameField.setFieldLabel(serverConstants.serverName());
        // Blank names fail on their own; the validator adds the rule against slashes.
        nameField.setAllowBlank(false);
        nameField.setValidator(new Validator() {
            public String validate(Field<?> field, String value) {
                // A name such as "a/b" returns the slash message and fails, while null or "node1"
                // returns null, which passes.
                return value != null && value.indexOf('/') != -1 ? serverConstants.serverNameCanNotContainSlash() : null;
            }
        });
        form.add(nameField);

        urlField = new TextField<String>();
        urlField.setId("SERVER_FORM_URL_ID");
        urlField.setFieldLabel(serverConstants.muleAgentURL());
        urlField.setAllowBlank(false);
        // Sample text shown while the field is empty; it is not a value, and a blank field still
        // fails validation.
        urlField.setEmptyText("http://host:7777/mmc-support");
        urlField.setWidth(350);
        form.add(urlField);

        groupCombo = new ComboBox<BeanModel>();
        groupCombo.setId("SERVER_FORM_COMBO_GROUP_ID");
        groupCombo.setFieldLabel(serverConstants.group());
        groupCombo.setEmptyText(serverConstants.selectAGroup());
        groupCombo.setDisplayField("name");
        // Because the combo is not editable, its value is one of the loaded groups or none; blank
        // is allowed since the group is optional.
        groupCombo.setEditable(false);
        groupCombo.setAllowBlank(true);
        // ALL makes the trigger list every group instead of filtering by typed text.
        groupCombo.setTriggerAction(ComboBox.TriggerAction.ALL);
        groupCombo.setStore(new ListStore<BeanModel>());
        form.add(groupCombo);
        // Groups load asynchronously, and the combo's list stays empty until the answer arrives.
        loadGroups();

        addButton = new Button(serverConstants.add());
        addButton.setId("SERVER_FORM_BUTTON_ADD_ID");
        addButton.addSelectionListener(new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent ce) {
                register();
            }
        });
        Button cancelButton = new Button(serverConstants.cancel());
        cancelButton.setId("SERVER_FORM_BUTTON_CANCEL_ID");
        cancelButton.addSelectionListener(new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent ce) {
                History.newItem("servers");
            }
        });
        ButtonBar buttons = new ButtonBar();
        buttons.setAlignment(Style.HorizontalAlignment.LEFT);
        buttons.add(addButton);
        buttons.add(cancelButton);

        contentPanel.add(form);
        contentPanel.add(buttons);
        panel.add(contentPanel);
    }

    private void loadGroups() {
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            public void onSuccess(XsrfToken xsrfToken) {
                RemoteMmcServiceAsync service = menuPanel.getMmcModule().getMmcService();
                ((HasRpcToken) service).setRpcToken(xsrfToken);
                service.getServerGroups(false, new AbstractCallback<List<ServerGroup>>(menuPanel) {
                    @Override
                    protected void onCallSuccess(List<ServerGroup> groups) {
                        // The loaded groups replace any earlier rows, so showing the page again
                        // does not duplicate entries.
                        groupCombo.getStore().removeAll();
                        groupCombo.getStore().add(GROUP_FACTORY.createModel(groups));
                    }
                });
            }
        });
    }

    private void register() {
        menuPanel.clearErrorMessage();
        // The second check uses &= rather than && so the URL is validated and marked even when the
        // name already failed; for example, two blank fields both show their errors.
        boolean valid = nameField.validate();
        valid &= urlField.validate();
        if (!valid) {
            return;
        }
        // Surrounding spaces are removed before sending; for example, " node1 " is sent as
        // "node1".
        final String name = nameField.getValue().trim();
        final String url = urlField.getValue().trim();
        final List<String> groupIds = new ArrayList<String>();
        // If no group is chosen the list stays empty; the combo holds a single choice, so the list
        // has at most one id.
        if (groupCombo.getValue() != null) {
            groupIds.add((String) groupCombo.getValue().get("id"));
        }

        // Disabled so a second click cannot send another registration while this one runs; both
        // the success and the failure callback enable it again.
        addButton.disable();
        menuPanel.setMessage(serverConstants.registeringYourServer());
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            public void onSuccess(XsrfToken xsrfToken) {
                RemoteMmcServiceAsync service = menuPanel.getMmcModule().getMmcService();
                ((HasRpcToken) service).setRpcToken(xsrfToken);
                // the console's register takes the server's name, its agent URL and the ids of its groups
                service.register(name, url, groupIds, new AbstractCallback<String>(menuPanel) {
                    @Override
                    protected void onCallSuccess(String serverId) {
                        menuPanel.clearErrorMessage();
                        addButton.enable();
                        // Groups are refreshed because the new server may have joined one; the
                        // returned id then opens its page as "server/" followed by that id.
                        menuPanel.refreshGroups();
                        History.newItem("server/" + serverId);
                    }

                    @Override
                    protected void onCallFailure(Throwable caught) {
                        addButton.enable();
                        menuPanel.clearErrorMessage();
                        // A pairing failure gets its own message; any other error shows the
                        // general message followed by the text made from the exception.
                        if (caught instanceof PairingException) {
                            menuPanel.setMessage(serverConstants.mightBePairedException());
                        } else {
                            menuPanel.setMessage(serverConstants.couldNotRegisterServer() + " "
                                                 + createErrorMessageFromException(caught));
                        }
                    }
                });
            }
        });
    }
}
