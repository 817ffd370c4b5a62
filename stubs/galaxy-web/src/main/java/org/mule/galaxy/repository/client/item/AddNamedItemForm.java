/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.repository.client.item;

import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.Info;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.TextField;

import org.mule.galaxy.repository.rpc.ItemInfo;
import org.mule.galaxy.repository.rpc.RemoteRegistryServiceAsync;
import org.mule.galaxy.web.client.ui.AbstractErrorHandlingPopup;
import org.mule.galaxy.web.client.ui.validator.JackrabbitNameValidator;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * A popup asking for the name of a new registry item of one kind ('itemType', e.g. "Workspace") to add under
 * 'parent' (the registry's root when null); Save adds it through the registry service.
 */
public class AddNamedItemForm extends AbstractErrorHandlingPopup {

    private final RemoteRegistryServiceAsync registryService;
    private final ItemInfo parent;
    private final String itemType;
    private final TextField<String> nameField = new TextField<String>();

    public AddNamedItemForm(String title, String itemType, RemoteRegistryServiceAsync registryService,
                            ItemInfo parent) {
        this.registryService = registryService;
        this.parent = parent;
        this.itemType = itemType;

        fpanel.setHeaderVisible(true);
        fpanel.setHeadingHtml(title);
        nameField.setFieldLabel(itemType + " Name");
        nameField.setAllowBlank(false);
        nameField.setValidator(new JackrabbitNameValidator("The name contains characters that are not allowed."));
        fpanel.add(nameField);

        Button save = new Button("Save", new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent ce) {
                save();
            }
        });
        Button cancel = new Button("Cancel", new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent ce) {
                hide();
            }
        });
        fpanel.addButton(save);
        fpanel.addButton(cancel);
    }

    protected void save() {
        clearErrorMessage();
        if (!nameField.validate()) {
            return;
        }
        final String name = nameField.getValue();
        String parentPath = parent != null ? parent.getPath() : "/";
        registryService.addItem(parentPath, name, itemType, new AbstractCallback<ItemInfo>(this) {
            @Override
            protected void onCallSuccess(ItemInfo item) {
                hide();
                Info.display(itemType, itemType + " " + name + " was added.");
            }
        });
    }

    public ItemInfo getParentItem() {
        return parent;
    }
}
