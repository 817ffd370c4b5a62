/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.repository;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import org.mule.galaxy.repository.rpc.ItemInfo;
import org.mule.galaxy.repository.rpc.WPolicyException;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemExistsException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

/** The registry as the web client sees it: items described by ItemInfo. */
public interface RegistryService {

    /** The items below the path, each with all its descendants. */
    Collection<ItemInfo> getItemsWithAllChildren(String path) throws RPCException, ItemNotFoundException;

    /** The item of that id with its children; internal children only when showHidden. */
    ItemInfo getItemInfo(String id, boolean showHidden) throws RPCException, ItemNotFoundException;

    ItemInfo getItemByPath(String path) throws RPCException, ItemNotFoundException;

    /**
     * Adds a version item named version below the item named name (made, with the type of typeId, when
     * missing) below the item at parentPath; answers the version's id. The lifecycle is not used here.
     */
    String addVersionedItem(String parentPath, String name, String version, String lifecycle, String typeId,
                            String versionTypeId, Map<String, Serializable> properties,
                            Map<String, Serializable> versionProperties)
            throws RPCException, ItemNotFoundException, ItemExistsException, WPolicyException;

    void delete(String id) throws RPCException, ItemNotFoundException, WPolicyException;
}
