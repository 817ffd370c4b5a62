/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui;

import com.extjs.gxt.ui.client.data.BaseModelData;

/**
 * One property (name, value) under a key (its category), held as a GXT model so that grids show it directly.
 */
public class BasePropertyMap extends BaseModelData {

    private static final long serialVersionUID = 1L;

    public BasePropertyMap() {
    }

    public BasePropertyMap(String name, String value, String key) {
        set("name", name);
        set("value", value);
        set("key", key);
    }

    public String getName() {
        return get("name");
    }

    public String getValue() {
        return get("value");
    }

    public String getKey() {
        return get("key");
    }
}
