/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.extension;

/** Gives the values of a kind of property (links, tree items, maps, artifacts) their shape. */
public interface Extension {

    String getId();

    String getName();
}
