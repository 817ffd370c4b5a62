/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.help;

import com.google.gwt.i18n.client.Constants;

/**
 * The administration pages' texts; the application's own constants interface extends this one.
 */
public interface AdministrationConstants extends Constants {
}
