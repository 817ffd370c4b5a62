/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.repository.rpc;

import com.google.gwt.user.client.rpc.RemoteService;

import java.util.Collection;
import java.util.List;

import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemExistsException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

/**
 * The registry's RPC service, as far as the console's screens use it.
 */
public interface RemoteRegistryService extends RemoteService {

    /** The items directly under the item at 'path'. */
    Collection<ItemInfo> getItemsInPath(String path) throws RPCException, ItemNotFoundException;

    List<WType> getTypes() throws RPCException;

    void delete(String itemId) throws RPCException, ItemNotFoundException, WPolicyException;

    /** Adds an item called 'name', of the given type (e.g. "Workspace"), under the item at 'parentPath'. */
    ItemInfo addItem(String parentPath, String name, String type)
        throws RPCException, ItemNotFoundException, ItemExistsException, WPolicyException;
}
