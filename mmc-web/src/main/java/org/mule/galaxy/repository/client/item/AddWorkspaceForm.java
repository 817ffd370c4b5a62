/*
 * Specializes the named-item form with a fixed title and item label for creating a workspace under
 * the given parent item.
 */
package org.mule.galaxy.repository.client.item;

import org.mule.galaxy.repository.rpc.ItemInfo;
import org.mule.galaxy.repository.rpc.RemoteRegistryServiceAsync;

public class AddWorkspaceForm extends AddNamedItemForm {

    public AddWorkspaceForm(RemoteRegistryServiceAsync registryService, ItemInfo parent) {
        super("Add New Workspace", "Workspace", registryService, parent);
    }
}
