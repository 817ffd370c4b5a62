/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui;

import com.extjs.gxt.ui.client.data.ModelData;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * One property (name, value) under a key (its category), a GXT model so that grids show it directly. It keeps
 * the three values in fields rather than in a GXT BaseModelData, as the console server makes these objects and
 * GXT's model map cannot be made outside the browser with GWT 2.10's server library.
 */
public class BasePropertyMap implements ModelData, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String value;
    private String key;

    public BasePropertyMap() {
    }

    public BasePropertyMap(String name, String value, String key) {
        this.name = name;
        this.value = value;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    @SuppressWarnings("unchecked")
    public <X> X get(String property) {
        if ("name".equals(property)) {
            return (X) name;
        } else if ("value".equals(property)) {
            return (X) value;
        } else if ("key".equals(property)) {
            return (X) key;
        }
        return null;
    }

    public Map<String, Object> getProperties() {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("name", name);
        properties.put("value", value);
        properties.put("key", key);
        return properties;
    }

    public Collection<String> getPropertyNames() {
        return Arrays.asList("name", "value", "key");
    }

    @SuppressWarnings("unchecked")
    public <X> X set(String property, X newValue) {
        X old = (X) get(property);
        if ("name".equals(property)) {
            name = (String) newValue;
        } else if ("value".equals(property)) {
            value = (String) newValue;
        } else if ("key".equals(property)) {
            key = (String) newValue;
        }
        return old;
    }

    public <X> X remove(String property) {
        return set(property, null);
    }
}
