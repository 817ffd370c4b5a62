/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.type;

import java.util.ArrayList;
import java.util.List;

/** The type of an item: its properties and the types its children may have. */
public class Type {
    private String id;
    private String name;
    private boolean systemType;
    private List<PropertyDescriptor> properties = new ArrayList<PropertyDescriptor>();
    private List<Type> allowedChildren = new ArrayList<Type>();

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

    public boolean isSystemType() {
        return systemType;
    }

    public void setSystemType(boolean systemType) {
        this.systemType = systemType;
    }

    public List<PropertyDescriptor> getProperties() {
        return properties;
    }

    public void setProperties(List<PropertyDescriptor> properties) {
        this.properties = properties;
    }

    public List<Type> getAllowedChildren() {
        return allowedChildren;
    }

    public void setAllowedChildren(List<Type> allowedChildren) {
        this.allowedChildren = allowedChildren;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Type && id != null && id.equals(((Type) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
