/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.util;

/**
 * Base of the application's UI helpers (the console's own UIUtil extends it; no member of it is called).
 */
public class UIUtil {

    protected UIUtil() {
    }
}
