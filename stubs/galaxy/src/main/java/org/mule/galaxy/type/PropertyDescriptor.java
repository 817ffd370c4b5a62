/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.type;

import java.util.HashMap;
import java.util.Map;

import org.mule.galaxy.extension.Extension;

/** Describes an item property: its name, description, owning type, extension and configuration. */
public class PropertyDescriptor {
    private String id;
    private String property;
    private String description;
    private Extension extension;
    private boolean multivalued;
    private Type type;
    private Map<String, String> configuration = new HashMap<String, String>();

    public PropertyDescriptor() {
    }

    public PropertyDescriptor(String property, String description) {
        this.property = property;
        this.description = description;
    }

    public PropertyDescriptor(String property, String description, Extension extension) {
        this(property, description);
        this.extension = extension;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Extension getExtension() {
        return extension;
    }

    public void setExtension(Extension extension) {
        this.extension = extension;
    }

    public boolean isMultivalued() {
        return multivalued;
    }

    public void setMultivalued(boolean multivalued) {
        this.multivalued = multivalued;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Map<String, String> getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Map<String, String> configuration) {
        this.configuration = configuration;
    }
}
