/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.impl.extension;

import org.mule.galaxy.extension.Extension;

/** The host's property extensions, known by id. */
public class SimpleExtension implements Extension {

    public static final SimpleExtension LINK = new SimpleExtension("linkExtension", "Links");
    public static final SimpleExtension TREE = new SimpleExtension("treeExtension", "Tree items");
    public static final SimpleExtension MAP = new SimpleExtension("mapExtension", "Map");
    public static final SimpleExtension ARTIFACT = new SimpleExtension("artifactExtension", "Artifact");

    private final String id;
    private final String name;

    public SimpleExtension(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
