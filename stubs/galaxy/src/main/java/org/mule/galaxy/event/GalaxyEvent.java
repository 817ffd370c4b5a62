/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.event;

/** The base of the events fired through the EventManager. */
public class GalaxyEvent {
}
