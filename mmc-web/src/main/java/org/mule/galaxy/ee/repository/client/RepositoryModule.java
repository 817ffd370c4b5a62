/*
 * Extends the base repository module by assigning this package's RepositoryConstants before the
 * base initialization runs, so super.initialize finds the subtype already in place.
 */
package org.mule.galaxy.ee.repository.client;

import com.google.gwt.core.client.GWT;

import org.mule.galaxy.web.client.Galaxy;

public class RepositoryModule extends
                             org.mule.galaxy.repository.client.RepositoryModule {
    @Override
    public void initialize(Galaxy galaxy) {
        repositoryConstants = GWT.create(RepositoryConstants.class);
        super.initialize(galaxy);
    }
    @Override
    protected void addAdministrationMenuItems() {
        super.addAdministrationMenuItems();
    }

}
