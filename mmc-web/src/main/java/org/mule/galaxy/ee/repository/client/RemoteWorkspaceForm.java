/*
 * Admin form that creates or edits a remote workspace. initializeItem or initializeNewItem sets
 * remoteWorkspace, and addFields seeds every input from it. save validates the inputs, calls the
 * base save, copies the inputs back into the bean and sends it through the enterprise service.
 * delete asks for confirmation, fetches an XSRF token, attaches it to the registry service and
 * deletes the workspace by id.
 */
package org.mule.galaxy.ee.repository.client;

import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.SuggestBox;
import com.garletia.console.XSRFUtils;
import com.garletia.console.client.AdministrationConstants;

import org.mule.galaxy.ee.web.client.Galaxy;
import org.mule.galaxy.ee.web.rpc.RemoteWorkspace;
import org.mule.galaxy.repository.client.util.ItemPathOracle;
import org.mule.galaxy.repository.rpc.RemoteRegistryServiceAsync;
import org.mule.galaxy.web.client.admin.AbstractAdministrationForm;
import org.mule.galaxy.web.client.admin.AdministrationPanel;
import org.mule.galaxy.web.client.ui.panel.InlineHelpPanel;

public class RemoteWorkspaceForm extends AbstractAdministrationForm {
    /**
     * Item being edited; it must be non-null before addFields runs, because every field reads its
     * initial value from it.
     */
    private RemoteWorkspace remoteWorkspace;
    private TextField<String> nameTB;
    private TextField<String> urlTB;
    private TextField<String> usernameTB;
    private TextField<String> passwordTB;
    private SuggestBox parentSuggest;
    private AdapterField parentSB;

    /**
     * Resolved once through GWT deferred binding and shared by all instances; it supplies the help
     * tip text.
     */
    private static final AdministrationConstants administrationMessages = GWT.create(AdministrationConstants.class);
    /**
     * Feeds the parent-path suggestion oracle and performs deletes; delete casts it to
     * HasRpcToken, so the instance passed in must implement that interface.
     */
    private final RemoteRegistryServiceAsync registryService;
    
    public RemoteWorkspaceForm(AdministrationPanel adminPanel,
                               RemoteRegistryServiceAsync registryService) {
        // The 'remote-workspaces' string matches the history prefix the list panel uses for row
        // clicks and its New button; the last argument is passed as null.
        super(adminPanel, "remote-workspaces",
            "Remote workspace was saved.", "Remote workspace was deleted.", null);
        this.registryService = registryService;
        setHelpPanel(new InlineHelpPanel(administrationMessages.addRemoteTip(), 15));

        setHelpPanel(new InlineHelpPanel(administrationMessages.addRemoteTip(), 15));
        
    }

    @Override
    protected void addFields(FlexTable table) {
        // Labels go in column 0 and inputs in column 1, one row per property.
        table.setText(0, 0, "Local Workspace Name:");
        table.setText(1, 0, "Attach to Workspace:");
        table.setText(2, 0, "URL:");
        table.setText(3, 0, "Username:");
        table.setText(4, 0, "Password:");

        nameTB = new TextField<String>();
        nameTB.setAllowBlank(false);
        nameTB.setValue(remoteWorkspace.getName());
        table.setWidget(0, 1, nameTB);

        // The parent path uses GWT's SuggestBox, which is not a GXT field, so it is wrapped in an
        // AdapterField to sit in the table and take part in validation.
        parentSuggest = new SuggestBox(new ItemPathOracle(registryService,
            adminPanel));
        parentSuggest.setText(remoteWorkspace.getParentPath());

        parentSB = new AdapterField(parentSuggest);
        // Gives the wrapped suggest box the GXT text-field styling.
        parentSB.setStyleName("x-form-text");
        table.setWidget(1, 1, parentSB);

        urlTB = new TextField<String>();
        urlTB.setAllowBlank(false);
        urlTB.setValue(remoteWorkspace.getUrl());
        table.setWidget(2, 1, urlTB);

        usernameTB = new TextField<String>();
        usernameTB.setAllowBlank(false);
        usernameTB.setValue(remoteWorkspace.getUsername());
        table.setWidget(3, 1, usernameTB);

        passwordTB = new TextField<String>();
        // Masks the input; the stored password is still loaded as the field's value.
        passwordTB.setPassword(true);
        passwordTB.setAllowBlank(false);
        passwordTB.setValue(remoteWorkspace.getPassword());
        table.setWidget(4, 1, passwordTB);

        styleHeaderColumn(table);
    }

    @Override
    public String getTitle() {
        // newItem is inherited from the base form and selects the heading.
        if (newItem) {
            return "Add Remote Workspace";
        } else {
            return "Edit Remote Workspace";
        }
    }

    /**
     * Loads an existing workspace by id through the enterprise service, reached by casting the
     * admin panel's Galaxy; the result goes to the base class's fetch callback.
     */
    @Override
    protected void fetchItem(String id) {
        ((Galaxy) adminPanel.getGalaxy()).getEnterpriseService()
            .getRemoteWorkspace(id, getFetchCallback());
    }

    @Override
    protected void initializeItem(Object item) {
        remoteWorkspace = (RemoteWorkspace) item;
    }

    @Override
    protected void initializeNewItem() {
        remoteWorkspace = new RemoteWorkspace();
    }
    /**
     * Uses &= rather than && so every field's validate() runs and marks itself even after an
     * earlier failure; for example, an empty URL and an empty name both show errors.
     */
    private boolean validateForm() {
        boolean isOk = true;
        isOk &= passwordTB.validate();
        isOk &= usernameTB.validate();
        isOk &= urlTB.validate();
        isOk &= parentSB.validate();
        isOk &= nameTB.validate();        
        return isOk;
    }
    
    @Override
    protected void save() {
        // Invalid input stops here, before super.save() and before any server call.
        if (!validateForm()) {
            return;
        }
        // The base save runs before the fields are copied into the bean and the RPC is sent.
        super.save();

        remoteWorkspace.setName(nameTB.getValue());
        remoteWorkspace.setUrl(urlTB.getValue());
        // The parent path is read from the suggest box's text, not from the AdapterField wrapper.
        remoteWorkspace.setParentPath(parentSuggest.getText());
        remoteWorkspace.setPassword(passwordTB.getValue());
        remoteWorkspace.setUsername(usernameTB.getValue());
        ((Galaxy) adminPanel.getGalaxy()).getEnterpriseService()
            .saveRemoteWorkspace(remoteWorkspace, getSaveCallback());
    }
    @Override
    protected void delete() {
        // The workspace is deleted only when the confirm box's 'yes' button was clicked; any other
        // button leaves it in place.
        Listener<MessageBoxEvent> l = new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent ce) {
                Button btn = ce.getButtonClicked();
                if ("yes".equals(btn.getItemId())) {
                    
                    // A qualified super call reaches the form's inherited delete from inside the
                    // anonymous listener; it runs before the token request.
                    RemoteWorkspaceForm.super.delete();
                    
                    // The token is requested first; only when that succeeds is it set on the
                    // registry service and the delete by id sent, so the RPC carries the token.
                    XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
                        
                        @Override
                        public void onSuccess(XsrfToken xsrfToken) {
                            HasRpcToken hasRpcToken = (HasRpcToken)registryService;
                            hasRpcToken.setRpcToken(xsrfToken);
                            registryService.delete(remoteWorkspace.getId(), getDeleteCallback());
                            
                        }
                    });
                }
                
            }            
        };
        MessageBox.confirm("Confirm", "Are you sure you want to delete this remote workspace?", l);
    }
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    /**
     * Clears the error panel and then rechecks all five fields with the same non-short-circuit &=
     * pattern as validateForm, in a different order.
     */
    protected boolean validate() {
        this.getErrorPanel().clearErrorMessage();
        boolean isOk = true;
        isOk &= nameTB.validate();
        isOk &= parentSB.validate();
        isOk &= urlTB.validate();
        isOk &= passwordTB.validate();
        isOk &= usernameTB.validate();
        return isOk;

    }
}
