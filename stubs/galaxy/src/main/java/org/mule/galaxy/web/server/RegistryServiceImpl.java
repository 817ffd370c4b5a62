/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.GalaxyException;
import org.mule.galaxy.Item;
import org.mule.galaxy.NewItemResult;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.Registry;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.repository.RegistryService;
import org.mule.galaxy.repository.rpc.ItemInfo;
import org.mule.galaxy.repository.rpc.RemoteRegistryService;
import org.mule.galaxy.repository.rpc.WPolicyException;
import org.mule.galaxy.repository.rpc.WType;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.type.Type;
import org.mule.galaxy.type.TypeManager;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemExistsException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

/**
 * The web client's registry service (the repository pickers): the items under a path, the item types, adding a
 * named item and deleting one. Reading needs READ_ITEM on the item, adding MODIFY_ITEM on the parent, deleting
 * DELETE_ITEM on the item.
 */
public class RegistryServiceImpl implements RemoteRegistryService {

    private Registry registry;
    private RegistryService registryService;
    private TypeManager typeManager;
    private AccessControlManager accessControlManager;

    public Collection<ItemInfo> getItemsInPath(String path) throws RPCException, ItemNotFoundException {
        ItemInfo parent = registryService.getItemByPath(path);
        assertAccess("READ_ITEM", parent.getId());
        return new ArrayList<ItemInfo>(parent.getItems());
    }

    public List<WType> getTypes() throws RPCException {
        List<WType> types = new ArrayList<WType>();
        for (Type t : typeManager.getTypes()) {
            types.add(new WType(t.getId(), t.getName()));
        }
        return types;
    }

    public void delete(String itemId) throws RPCException, ItemNotFoundException, WPolicyException {
        assertAccess("DELETE_ITEM", itemId);
        registryService.delete(itemId);
    }

    public ItemInfo addItem(String parentPath, String name, String type)
            throws RPCException, ItemNotFoundException, ItemExistsException, WPolicyException {
        Type itemType;
        try {
            itemType = typeManager.getTypeByName(type);
        } catch (NotFoundException e) {
            throw new RPCException("No item type " + type);
        }
        NewItemResult result;
        try {
            if (parentPath == null || parentPath.replace("/", "").isEmpty()) {
                assertAccess("MODIFY_ITEM", null);
                result = registry.newItem(name, itemType);
            } else {
                Item parent = registry.getItemByPath(parentPath);
                assertAccess("MODIFY_ITEM", parent.getId());
                result = parent.newItem(name, itemType);
            }
        } catch (DuplicateItemException e) {
            throw new ItemExistsException(name);
        } catch (NotFoundException e) {
            throw new ItemNotFoundException(parentPath);
        } catch (PolicyException e) {
            throw new WPolicyException(e.getMessage());
        } catch (GalaxyException e) {
            throw new RPCException(e.getMessage(), e);
        }
        return registryService.getItemInfo(result.getItem().getId(), false);
    }

    private void assertAccess(String permission, String itemId) throws RPCException {
        try {
            accessControlManager.assertAccess(permission, itemId);
        } catch (AccessException e) {
            throw new RPCException(e.getMessage());
        }
    }

    public void setRegistry(Registry registry) {
        this.registry = registry;
    }

    public void setRegistryService(RegistryService registryService) {
        this.registryService = registryService;
    }

    public void setTypeManager(TypeManager typeManager) {
        this.typeManager = typeManager;
    }

    public void setAccessControlManager(AccessControlManager accessControlManager) {
        this.accessControlManager = accessControlManager;
    }
}
