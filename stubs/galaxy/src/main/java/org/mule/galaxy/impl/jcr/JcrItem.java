/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.impl.jcr;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.Item;
import org.mule.galaxy.Link;
import org.mule.galaxy.Links;
import org.mule.galaxy.NewItemResult;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.PropertyException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.TreeItem;
import org.mule.galaxy.impl.extension.SimpleExtension;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.type.PropertyDescriptor;
import org.mule.galaxy.type.Type;

/**
 * An item read from its JCR node: the stored values are kept as read (ids for links and tree items), turned
 * into Links, TreeItems, Artifacts when asked for, and written back by Registry.save.
 */
class JcrItem implements Item {

    private final JcrRegistryImpl registry;
    private final String id;
    private final String path;
    private final String parentId;
    private String name;
    private final String typeId;
    private final Calendar created;
    private final Calendar updated;
    private boolean internal;
    /** Stored values as read: plain values, lists, maps; links and tree items as their ids. */
    final Map<String, Object> stored;
    /** Values given to or handed out by this item, to be written on save. */
    final Map<String, Object> values = new LinkedHashMap<String, Object>();

    JcrItem(JcrRegistryImpl registry, String id, String path, String parentId, String name, String typeId,
            Calendar created, Calendar updated, boolean internal, Map<String, Object> stored) {
        this.registry = registry;
        this.id = id;
        this.path = path;
        this.parentId = parentId;
        this.name = name;
        this.typeId = typeId;
        this.created = created;
        this.updated = updated;
        this.internal = internal;
        this.stored = stored;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public Item getParent() {
        return parentId == null ? null : registry.findItem(parentId);
    }

    String getTypeId() {
        return typeId;
    }

    public Type getType() {
        try {
            return typeId == null ? null : registry.getTypeManager().getType(typeId);
        } catch (NotFoundException e) {
            return null;
        }
    }

    public Calendar getCreated() {
        return created;
    }

    public Calendar getUpdated() {
        return updated;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public List<Item> getItems() throws RegistryException {
        return registry.getChildren(this);
    }

    public Item getItem(String childName) throws NotFoundException, RegistryException {
        for (Item i : getItems()) {
            if (i.getName().equals(childName)) {
                return i;
            }
        }
        throw new NotFoundException(path + "/" + childName);
    }

    public Item getLatestItem() throws RegistryException {
        Item latest = null;
        for (Item i : getItems()) {
            if (latest == null || (i.getCreated() != null && i.getCreated().after(latest.getCreated()))) {
                latest = i;
            }
        }
        return latest;
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(String property) {
        if (values.containsKey(property)) {
            return (T) values.get(property);
        }
        PropertyDescriptor pd = getPropertyDescriptor(property);
        String extension = pd == null || pd.getExtension() == null ? null : pd.getExtension().getId();
        Object raw = stored.get(property);
        Object value;
        if (SimpleExtension.LINK.getId().equals(extension)) {
            List<Link> links = new ArrayList<Link>();
            for (Object targetId : asList(raw)) {
                Link l = new Link(this, registry.findItem(String.valueOf(targetId)), null, false);
                links.add(l);
            }
            value = new Links(pd.getId(), links);
        } else if (SimpleExtension.TREE.getId().equals(extension) || raw instanceof TreeIds) {
            if (raw == null) {
                return null;
            }
            List<TreeItem> items = new ArrayList<TreeItem>();
            for (Object treeId : asList(raw)) {
                TreeItem t = registry.findTreeItem(String.valueOf(treeId));
                if (t != null) {
                    items.add(t);
                }
            }
            value = items;
        } else if (SimpleExtension.ARTIFACT.getId().equals(extension)) {
            value = raw == null ? null : registry.getArtifact(String.valueOf(raw));
        } else {
            return (T) raw;
        }
        values.put(property, value);
        return (T) value;
    }

    private static List<?> asList(Object raw) {
        if (raw == null) {
            return new ArrayList<Object>();
        }
        return raw instanceof Collection ? new ArrayList<Object>((Collection<?>) raw) : List.of(raw);
    }

    public void setProperty(String property, Object value) throws PropertyException, PolicyException {
        values.put(property, value);
    }

    public PropertyDescriptor getPropertyDescriptor(String property) {
        return registry.getTypeManager().getPropertyDescriptorByName(property);
    }

    public NewItemResult newItem(String childName, Type type) throws DuplicateItemException, RegistryException,
            PolicyException, AccessException, PropertyException {
        return registry.newItem(this, childName, type, null);
    }

    public NewItemResult newItem(String childName, Type type, Map<String, Object> properties)
            throws DuplicateItemException, RegistryException, PolicyException, AccessException, PropertyException {
        return registry.newItem(this, childName, type, properties);
    }

    public void delete() throws RegistryException, AccessException, PolicyException {
        registry.delete(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Item && id.equals(((Item) o).getId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }

    /** Marks stored tree item ids (of a property without a descriptor). */
    static class TreeIds extends ArrayList<Object> {
    }
}
