/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.impl.repository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.GalaxyException;
import org.mule.galaxy.Item;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.Registry;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.repository.RegistryService;
import org.mule.galaxy.repository.rpc.ItemInfo;
import org.mule.galaxy.repository.rpc.WPolicyException;
import org.mule.galaxy.type.Type;
import org.mule.galaxy.type.TypeManager;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemExistsException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

/** RegistryService over the Registry. */
public class RegistryServiceImpl implements RegistryService {

    private Registry registry;
    private TypeManager typeManager;

    public Collection<ItemInfo> getItemsWithAllChildren(String path) throws RPCException, ItemNotFoundException {
        try {
            List<ItemInfo> infos = new ArrayList<ItemInfo>();
            for (Item child : registry.getItemByPath(path).getItems()) {
                infos.add(toInfo(child, true, Integer.MAX_VALUE));
            }
            return infos;
        } catch (NotFoundException e) {
            throw new ItemNotFoundException(path);
        } catch (GalaxyException e) {
            throw new RPCException(e.getMessage(), e);
        }
    }

    public ItemInfo getItemInfo(String id, boolean showHidden) throws RPCException, ItemNotFoundException {
        try {
            return toInfo(registry.getItemById(id), showHidden, 1);
        } catch (NotFoundException e) {
            throw new ItemNotFoundException(id);
        } catch (GalaxyException e) {
            throw new RPCException(e.getMessage(), e);
        }
    }

    public ItemInfo getItemByPath(String path) throws RPCException, ItemNotFoundException {
        try {
            return toInfo(registry.getItemByPath(path), false, 1);
        } catch (NotFoundException e) {
            throw new ItemNotFoundException(path);
        } catch (GalaxyException e) {
            throw new RPCException(e.getMessage(), e);
        }
    }

    public String addVersionedItem(String parentPath, String name, String version, String lifecycle, String typeId,
                                   String versionTypeId, Map<String, Serializable> properties,
                                   Map<String, Serializable> versionProperties)
            throws RPCException, ItemNotFoundException, ItemExistsException, WPolicyException {
        try {
            Item parent = registry.getItemByPath(parentPath);
            Item versioned;
            try {
                versioned = parent.getItem(name);
            } catch (NotFoundException e) {
                versioned = parent.newItem(name, typeManager.getType(typeId),
                        new HashMap<String, Object>(properties)).getItem();
            }
            Type versionType = typeManager.getType(versionTypeId);
            return versioned.newItem(version, versionType, new HashMap<String, Object>(versionProperties)).getItem()
                    .getId();
        } catch (DuplicateItemException e) {
            throw new ItemExistsException(name + " " + version);
        } catch (NotFoundException e) {
            throw new ItemNotFoundException(e.getMessage());
        } catch (PolicyException e) {
            throw new WPolicyException(e.getMessage());
        } catch (GalaxyException e) {
            throw new RPCException(e.getMessage(), e);
        }
    }

    public void delete(String id) throws RPCException, ItemNotFoundException, WPolicyException {
        try {
            registry.getItemById(id).delete();
        } catch (NotFoundException e) {
            throw new ItemNotFoundException(id);
        } catch (PolicyException e) {
            throw new WPolicyException(e.getMessage());
        } catch (GalaxyException e) {
            throw new RPCException(e.getMessage(), e);
        }
    }

    private ItemInfo toInfo(Item item, boolean showHidden, int depth) {
        ItemInfo info = new ItemInfo();
        info.setId(item.getId());
        info.setName(item.getName());
        info.setPath(item.getPath());
        Item parent = item.getParent();
        info.setParentPath(parent == null ? "/" : parent.getPath());
        Type type = item.getType();
        info.setType(type == null ? null : type.getName());
        info.setArtifact(type != null && "Artifact".equals(type.getName()));
        info.setArtifactVersion(type != null && "Artifact Version".equals(type.getName()));
        info.setDeletable(true);
        if (depth > 0) {
            List<ItemInfo> children = new ArrayList<ItemInfo>();
            try {
                for (Item child : item.getItems()) {
                    if (showHidden || !child.isInternal()) {
                        children.add(toInfo(child, showHidden, depth - 1));
                    }
                }
            } catch (GalaxyException e) {
                throw new IllegalStateException(e);
            }
            info.setItems(children);
        }
        return info;
    }

    public void setRegistry(Registry registry) {
        this.registry = registry;
    }

    public void setTypeManager(TypeManager typeManager) {
        this.typeManager = typeManager;
    }
}
