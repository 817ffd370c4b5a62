/*
 * Extends the base RepositoryMessages interface without adding any members.
 */
package org.mule.galaxy.ee.repository.client;

public interface RepositoryMessages extends
                                    org.mule.galaxy.repository.client.RepositoryMessages {

}
