/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy;

import java.util.LinkedHashSet;
import java.util.Set;

/** A node of a named tree (such as the server groups): a name, a parent and children. */
public class TreeItem {
    private String id;
    private String name;
    private TreeItem parent;
    private Set<TreeItem> children = new LinkedHashSet<TreeItem>();

    public TreeItem() {
    }

    public TreeItem(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TreeItem getParent() {
        return parent;
    }

    public void setParent(TreeItem parent) {
        this.parent = parent;
    }

    public Set<TreeItem> getChildren() {
        return children;
    }

    public void setChildren(Set<TreeItem> children) {
        this.children = children;
    }

    /** Adds the child, sets its parent, and answers the child. */
    public TreeItem addChild(TreeItem child) {
        child.setParent(this);
        children.add(child);
        return child;
    }

    /** The names from the root down to this one, "/"-separated, with or without the root's. */
    public String getFullPath(boolean includeRoot) {
        if (parent == null) {
            return includeRoot ? name : "";
        }
        String up = parent.getFullPath(includeRoot);
        return up.isEmpty() ? name : up + "/" + name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TreeItem && id != null && id.equals(((TreeItem) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    @Override
    public String toString() {
        return getFullPath(true);
    }
}
