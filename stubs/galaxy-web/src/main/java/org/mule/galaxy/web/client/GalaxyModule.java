/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client;

/**
 * A module of the web application: it is handed the application on start and adds its tabs and pages.
 */
public interface GalaxyModule {

    void initialize(Galaxy galaxy);

    Galaxy getGalaxy();
}
