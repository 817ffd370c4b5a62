/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.security;

/** A permission: an id such as "SERVER_VIEW", a display name, and whether it can be granted per object. */
public class Permission {
    private String id;
    private String name;
    private boolean objectPermission;

    public Permission() {
    }

    public Permission(String id, String name, boolean objectPermission) {
        this.id = id;
        this.name = name;
        this.objectPermission = objectPermission;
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

    public boolean isObjectPermission() {
        return objectPermission;
    }

    public void setObjectPermission(boolean objectPermission) {
        this.objectPermission = objectPermission;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Permission && id != null && id.equals(((Permission) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
