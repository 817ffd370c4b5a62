/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.util;

/**
 * Base of the application's image paths (the console's own Images extends it; no member of it is called).
 */
public class Images {
}
