/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.repository.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A registry item (workspace, artifact or artifact version) as the web client and the console see it:
 * its id, name, path, parent's path, kind, and child items.
 */
public class ItemInfo implements IsSerializable {

    private String id;
    private String name;
    private String path;
    private String parentPath;
    private String type;
    private boolean artifact;
    private boolean artifactVersion;
    private boolean deletable;
    private ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();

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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getParentPath() {
        return parentPath;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isArtifact() {
        return artifact;
    }

    public void setArtifact(boolean artifact) {
        this.artifact = artifact;
    }

    /** Whether the item is a version of an artifact (name as the console calls it). */
    public boolean isArtifactVesrion() {
        return artifactVersion;
    }

    public void setArtifactVersion(boolean artifactVersion) {
        this.artifactVersion = artifactVersion;
    }

    public boolean isDeletable() {
        return deletable;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    public Collection<ItemInfo> getItems() {
        return items;
    }

    public void setItems(Collection<ItemInfo> items) {
        this.items = items == null ? new ArrayList<ItemInfo>() : new ArrayList<ItemInfo>(items);
    }
}
