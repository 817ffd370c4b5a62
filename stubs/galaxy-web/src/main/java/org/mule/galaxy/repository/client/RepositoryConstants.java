/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.repository.client;

import com.google.gwt.i18n.client.Constants;

/**
 * The repository screens' texts (the console extends it; none of its texts is called).
 */
public interface RepositoryConstants extends Constants {
}
