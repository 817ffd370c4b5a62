/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.type.PropertyDescriptor;
import org.mule.galaxy.type.Type;

/**
 * An entry of the registry tree (a workspace, a server, a deployment and its versions...), with typed
 * properties. Properties whose descriptor has an extension are read as that extension's value: Links for
 * "linkExtension", a List of TreeItem for "treeExtension", a Map for "mapExtension", an Artifact for
 * "artifactExtension".
 */
public interface Item {

    String getId();

    String getName();

    void setName(String name);

    /** The path from the registry root, such as "/Provisioning/Servers/s1". */
    String getPath();

    /** The parent item, or null for a workspace at the root. */
    Item getParent();

    Type getType();

    Calendar getCreated();

    Calendar getUpdated();

    boolean isInternal();

    void setInternal(boolean internal);

    /** The child items. */
    List<Item> getItems() throws RegistryException;

    /** The child item of that name. */
    Item getItem(String name) throws NotFoundException, RegistryException;

    /** The most recently created child item, or null when there is none. */
    Item getLatestItem() throws RegistryException;

    <T> T getProperty(String name);

    void setProperty(String name, Object value) throws PropertyException, PolicyException;

    PropertyDescriptor getPropertyDescriptor(String name);

    NewItemResult newItem(String name, Type type) throws DuplicateItemException, RegistryException, PolicyException,
            AccessException, PropertyException;

    NewItemResult newItem(String name, Type type, Map<String, Object> properties) throws DuplicateItemException,
            RegistryException, PolicyException, AccessException, PropertyException;

    void delete() throws RegistryException, AccessException, PolicyException;
}
