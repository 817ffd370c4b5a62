/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.util;

import java.util.HashMap;
import java.util.Map;

public final class GalaxyUtils {

    private GalaxyUtils() {
    }

    /** A map of alternating keys and values: asMap("a", 1, "b", 2). */
    public static Map<String, Object> asMap(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
