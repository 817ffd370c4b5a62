/*
 * A popup that adds a registry application to a DeploymentForm in two steps. Picking an artifact
 * in the typeahead combo, which RegistryOracle backs over "/Applications", triggers an
 * XSRF-protected getItemsInPath call whose results become the version choices and are kept in
 * items. Ok validates both combos, resolves the chosen version name back to its ItemInfo and hands
 * its data to the deployment form, then resets the version combo and hides; Cancel only hides.
 */
package com.garletia.mmc.client.applications;

import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.SimpleComboBox;
import com.extjs.gxt.ui.client.widget.form.SimpleComboValue;
import com.extjs.gxt.ui.client.widget.layout.FormData;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.console.XSRFUtils;
import com.garletia.mmc.client.MmcModule;
import com.garletia.mmc.client.ui.DeploymentConstants;

import java.util.Collection;
import java.util.List;

import org.mule.galaxy.ee.common.dto.ApplicationDescriptor;
import org.mule.galaxy.repository.client.util.RegistryOracle;
import org.mule.galaxy.repository.rpc.ItemInfo;
import org.mule.galaxy.repository.rpc.RemoteRegistryServiceAsync;
import org.mule.galaxy.web.client.ui.AbstractErrorHandlingPopup;
import org.mule.galaxy.web.client.ui.validator.FieldNotEmptyValidator;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class RepositoryApplicationForm extends AbstractErrorHandlingPopup {

    /**
     * Holds the last version list loaded for the selected artifact; getSelectedApplicationVersion
     * searches it by name.
     */
    private Collection<ItemInfo> items;
    /**
     * Set when an artifact is picked in the first combo; its name becomes the application name on
     * Ok.
     */
    protected ItemInfo selectedItem;
    private SimpleComboBox<String> appVersionComboBox;
    private ComboBox webappComboBox;
    
    private final MmcModule mmcModule;
    private final DeploymentForm deploymentForm;
        
    /**
     * Created once through GWT deferred binding and shared by every instance.
     */
    private static DeploymentConstants deploymentConstants = (DeploymentConstants)GWT
        .create(DeploymentConstants.class);
    
    public RepositoryApplicationForm(final MmcModule mmcModule, final DeploymentForm deploymentForm){ 

        this.mmcModule = mmcModule;
        this.deploymentForm = deploymentForm;
        FormData formData = new FormData("-20");
        FieldSet fieldSet = new FieldSet();
        fieldSet.setHeadingHtml(deploymentConstants.addMuleAppFromRepository());
        fpanel.add(fieldSet);
        fieldSet.add(createAddToRepoPanel(), formData);
        
        Button okBtn = new Button("Ok");
        okBtn.addSelectionListener(new SelectionListener<ButtonEvent>(){

            @Override
            public void componentSelected(ButtonEvent ce) {
                // check app versions
                if(!webappComboBox.validate() || !appVersionComboBox.validate()) {
                    // Both combos disallow blank values, so Ok does nothing until an artifact and
                    // a version have been chosen.
                    return;
                }
                
                ItemInfo i = getSelectedApplicationVersion();
                ApplicationDescriptor ref = new ApplicationDescriptor();
                ref.setId(i.getId());
                
                String name = selectedItem.getName();
                // The application name comes from the artifact with its zip suffix stripped, while
                // the version's id, name and path are passed as they are.
                deploymentForm.addApplication(i.getId(), Applications.stripZipSuffix(name), i.getName(), i.getPath());
                // Clearing the version entries and selections readies the popup for reuse with
                // another artifact.
                appVersionComboBox.removeAll();
                appVersionComboBox.clearSelections();
                appVersionComboBox.setEmptyText("Version");
                webappComboBox.clearSelections();
                hide();
            }
        });
        
        Button cancelBtn = new Button("Cancel");
        cancelBtn.addSelectionListener(new SelectionListener<ButtonEvent>(){
            @Override
            public void componentSelected(ButtonEvent ce) {
                hide();                
            }
        });
        
        fpanel.addButton(okBtn);
        fpanel.addButton(cancelBtn);
    }

    private HorizontalPanel createAddToRepoPanel() {
        // The same service instance receives the XSRF token and then performs the items lookup, so
        // the token is set on it just before getItemsInPath is called.
        final RemoteRegistryServiceAsync svc = getRegistryService();
        RegistryOracle repoOracle = new RegistryOracle(svc, "Artifact", deploymentConstants.startTyping(), 
                                        "/Applications");

        webappComboBox = repoOracle.getComboBox();
        webappComboBox.setWidth("200px");
        webappComboBox.setAllowBlank(false);
        webappComboBox.setValidator(new FieldNotEmptyValidator());
        webappComboBox.addSelectionChangedListener(new SelectionChangedListener<ModelData>() {

            @Override
            public void selectionChanged(SelectionChangedEvent<ModelData> se) {
                
                List<ModelData> selection = se.getSelection();
                // Only the first selected entry is used, and an empty selection leaves the current
                // versions untouched.
                if(selection.size() > 0) {
                    ModelData md = (ModelData)selection.get(0);
                    // Oracle entries carry their ItemInfo under the "item" key.
                    selectedItem = (ItemInfo)md.get("item");

                    final String path = selectedItem.getPath();
                    XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
                        public void onSuccess(XsrfToken xsrfToken) {

                            ((HasRpcToken)svc).setRpcToken(xsrfToken);
                            svc.getItemsInPath(path, new AbstractCallback<Collection<ItemInfo>>(deploymentForm.getErrorPanel()) {
                                public void onCallSuccess(Collection<ItemInfo> items) {
                                    foundItems(items);
                                }
                                
                            });
                        }
                    });
                }                
            }
        });
        
        appVersionComboBox  = new SimpleComboBox<String>();
        appVersionComboBox.setEmptyText("Version");
        appVersionComboBox.setFieldLabel("AppVersion");
        appVersionComboBox.setAllowBlank(false);
        appVersionComboBox.setWidth("100px");
        // Because the combo is not editable, the user can pick only a loaded version;
        // TriggerAction.ALL makes opening the list show every entry instead of filtering by the
        // current text.
        appVersionComboBox.setEditable(false);
        appVersionComboBox.setValidator(new FieldNotEmptyValidator());
        appVersionComboBox.setTriggerAction(ComboBox.TriggerAction.ALL);

        HorizontalPanel addApplicationPanel = new HorizontalPanel();
        addApplicationPanel.add((Widget)webappComboBox);
        addApplicationPanel.add(new Label(" "));
        addApplicationPanel.add((Widget)appVersionComboBox);
        return addApplicationPanel;
    }

    /**
     * Scans the items in order by name and returns the first one whose name equals the selected
     * version; it returns null when none matches.
     */
    protected ItemInfo getSelectedApplicationVersion() {
        SimpleComboValue<String> selection = appVersionComboBox.getValue();
        String name = selection.getValue();
        for(ItemInfo i : items) {
            if(name.equals(i.getName()))
                return i;
        }
        
        return null;
    }

    /**
     * Replaces the cached items and the combo entries together, so name lookups in
     * getSelectedApplicationVersion match what the combo shows.
     */
    protected void foundItems(Collection<ItemInfo> items) {
        this.items = items;

        appVersionComboBox.removeAll();
        appVersionComboBox.clearSelections();
        
        String value = "";
        for(ItemInfo i : items) {
            value = i.getName();
            appVersionComboBox.add(value);
        }
        
        // Preselects the name of the last item in the collection's iteration order; with items
        // "1.0" then "1.1", the combo shows "1.1".
        appVersionComboBox.setSimpleValue(value);
    }

    private RemoteRegistryServiceAsync getRegistryService() {
        return mmcModule.getRegistryService();
    }
}
