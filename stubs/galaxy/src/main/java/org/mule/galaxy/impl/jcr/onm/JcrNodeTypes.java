/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.impl.jcr.onm;

import javax.jcr.NamespaceException;
import javax.jcr.NamespaceRegistry;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.nodetype.NodeTypeManager;
import javax.jcr.nodetype.NodeTypeTemplate;

/** Registers the "galaxy" namespace and unstructured node types in it (such as galaxy:alert) when missing. */
final class JcrNodeTypes {

    static final String GALAXY_PREFIX = "galaxy";
    static final String GALAXY_URI = "urn:galaxy-stand-in:1.0";

    private JcrNodeTypes() {
    }

    static void ensureNodeType(Session session, String nodeType) throws RepositoryException {
        int colon = nodeType.indexOf(':');
        if (colon < 0 || !GALAXY_PREFIX.equals(nodeType.substring(0, colon))) {
            return;
        }
        NamespaceRegistry namespaces = session.getWorkspace().getNamespaceRegistry();
        try {
            namespaces.getURI(GALAXY_PREFIX);
        } catch (NamespaceException e) {
            namespaces.registerNamespace(GALAXY_PREFIX, GALAXY_URI);
        }
        NodeTypeManager types = session.getWorkspace().getNodeTypeManager();
        if (!types.hasNodeType(nodeType)) {
            NodeTypeTemplate t = types.createNodeTypeTemplate();
            t.setName(nodeType);
            t.setDeclaredSuperTypeNames(new String[] {"nt:unstructured", "mix:referenceable"});
            t.setQueryable(true);
            types.registerNodeType(t, false);
        }
    }
}
