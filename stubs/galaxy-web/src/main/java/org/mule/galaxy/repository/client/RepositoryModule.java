/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.repository.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.ServiceDefTarget;

import org.mule.galaxy.repository.rpc.RemoteRegistryService;
import org.mule.galaxy.repository.rpc.RemoteRegistryServiceAsync;
import org.mule.galaxy.web.client.Galaxy;
import org.mule.galaxy.web.client.GalaxyModule;

/**
 * The registry's module: on initialize it makes the registry service (at "../handler/registry.rpc"), takes
 * its texts (unless a subclass set them first) and adds its administration menu items.
 */
public class RepositoryModule implements GalaxyModule {

    protected RepositoryConstants repositoryConstants;
    protected RemoteRegistryServiceAsync registryService;
    private Galaxy galaxy;

    public void initialize(Galaxy galaxy) {
        this.galaxy = galaxy;
        if (repositoryConstants == null) {
            repositoryConstants = (RepositoryConstants) GWT.create(RepositoryConstants.class);
        }
        registryService = (RemoteRegistryServiceAsync) GWT.create(RemoteRegistryService.class);
        ((ServiceDefTarget) registryService).setServiceEntryPoint(GWT.getModuleBaseURL() + Galaxy.HANDLER_PATH
                                                                  + "registry.rpc");
        addAdministrationMenuItems();
    }

    /** Adds the module's items to the administration menu; the base module has none of its own. */
    protected void addAdministrationMenuItems() {
    }

    public Galaxy getGalaxy() {
        return galaxy;
    }

    public RepositoryConstants getRepositoryConstants() {
        return repositoryConstants;
    }

    public RemoteRegistryServiceAsync getRegistryService() {
        return registryService;
    }
}
