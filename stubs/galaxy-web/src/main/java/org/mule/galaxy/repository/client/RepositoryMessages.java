/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.repository.client;

import com.google.gwt.i18n.client.Messages;

/**
 * The repository screens' messages (the console extends it; none of its messages is called).
 */
public interface RepositoryMessages extends Messages {
}
