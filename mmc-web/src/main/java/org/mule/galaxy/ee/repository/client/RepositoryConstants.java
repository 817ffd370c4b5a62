/*
 * Declares no members; RepositoryModule passes it to GWT.create in place of the base interface.
 */
package org.mule.galaxy.ee.repository.client;

public interface RepositoryConstants extends
                                    org.mule.galaxy.repository.client.RepositoryConstants {

}
