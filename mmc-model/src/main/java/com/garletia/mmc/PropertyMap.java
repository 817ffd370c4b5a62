/*
 * Property map subtype that adds named category labels for Mule context, JVM argument, system and
 * environment properties, and passes name, value and key to the base constructor in that order.
 */
package com.garletia.mmc;

import org.mule.galaxy.web.client.ui.BasePropertyMap;

public class PropertyMap extends BasePropertyMap {

    private static final long serialVersionUID = 1L;

    /*
     * Predefined categories
     */
    public static final String MULE_CONTEXT = "Mule Context Properties";
    public static final String JVM_ARGS = "JVM Arguments";
    public static final String SYSTEM_PROPERTY = "System Properties";
    public static final String ENVIRONMENT_PROPERTY = "Environment Properties";

    public PropertyMap() {
    }

    public PropertyMap(final String name, final String value, final String key) {
        super(name, value, key);     
    }
}
