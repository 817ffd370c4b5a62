/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The links of one link property of an item; saved with the item. */
public class Links {
    private final String property;
    private final List<Link> links = new ArrayList<Link>();

    public Links(String property, Collection<Link> links) {
        this.property = property;
        for (Link l : links) {
            addLinks(l);
        }
    }

    public String getProperty() {
        return property;
    }

    /** A copy, so callers may remove links while walking it. */
    public List<Link> getLinks() {
        return new ArrayList<Link>(links);
    }

    public void addLinks(Link... toAdd) {
        for (Link l : toAdd) {
            l.setProperty(property);
            links.add(l);
        }
    }

    public void removeLinks(Link... toRemove) {
        for (Link l : toRemove) {
            links.remove(l);
        }
    }
}
