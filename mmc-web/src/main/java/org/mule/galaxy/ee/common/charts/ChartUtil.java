package org.mule.galaxy.ee.common.charts;

import com.extjs.gxt.ui.client.util.Format;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Helpers for showing chart definitions.
 */
public final class ChartUtil {

    private ChartUtil() {
    }

    /** The options of a chart's configuration as HTML lines "name: value", sorted by name (empty when none). */
    public static String viewableConfigOptions(Map<String, String> configuration) {
        if (configuration == null || configuration.isEmpty()) {
            return "";
        }
        List<String> names = new ArrayList<String>(configuration.keySet());
        // Names are sorted so the lines come out in the same order whatever the map's iteration
        // order.
        Collections.sort(names);
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            String value = configuration.get(name);
            // Options with a null or empty value are skipped, e.g. {b="2", a="1", c=""} gives "a:
            // 1<br/>b: 2".
            if (value == null || value.length() == 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("<br/>");
            }
            // Both parts are HTML-encoded because the result is used as markup.
            sb.append(Format.htmlEncode(name)).append(": ").append(Format.htmlEncode(value));
        }
        return sb.toString();
    }
}
