/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.impl.link;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.Link;
import org.mule.galaxy.Links;
import org.mule.galaxy.impl.jcr.JcrRegistryImpl;

/** Reads the links that the registry's items hold in their link properties. */
public class LinkDao {

    private JcrRegistryImpl registry;

    public List<Link> getAllLinks() {
        List<Link> all = new ArrayList<Link>();
        for (Links links : registry.getAllLinks()) {
            all.addAll(links.getLinks());
        }
        return all;
    }

    public void setRegistry(JcrRegistryImpl registry) {
        this.registry = registry;
    }
}
