/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy;

import org.mule.galaxy.extension.Extension;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.query.Query;
import org.mule.galaxy.query.QueryException;
import org.mule.galaxy.query.SearchResults;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.type.Type;

/** The tree of items: workspaces at the root, items below them. */
public interface Registry {

    Item getItemById(String id) throws NotFoundException, RegistryException, AccessException;

    /** An item by its path from the root, with or without a leading "/". */
    Item getItemByPath(String path) throws NotFoundException, RegistryException, AccessException;

    /** A new item (a workspace, usually) at the root. */
    NewItemResult newItem(String name, Type type) throws DuplicateItemException, RegistryException, PolicyException,
            AccessException, PropertyException;

    /** Stores the item's name and properties. */
    void save(Item item) throws RegistryException, AccessException, PolicyException;

    Extension getExtension(String id);

    SearchResults search(Query query) throws RegistryException, QueryException;
}
