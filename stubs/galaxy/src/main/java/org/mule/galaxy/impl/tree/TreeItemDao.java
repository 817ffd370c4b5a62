/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.impl.tree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.util.Text;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.TreeItem;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;

/**
 * Stores trees of named items (such as the server groups) as JCR nodes under /trees: a tree item's node is
 * named after it below its parent's node; its id is the node's identifier.
 */
public class TreeItemDao {

    static final String ROOT = "trees";

    private SessionFactory sessionFactory;

    /** Stores a new tree item below its (saved) parent, or renames / moves a stored one; then its new children. */
    public void save(final TreeItem item) throws DuplicateItemException, NotFoundException {
        rethrow(JcrUtil.doInTransaction(sessionFactory, new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                Exception problem = store(session, item);
                if (problem == null) {
                    session.save();
                }
                return problem;
            }
        }));
    }

    private Exception store(Session session, TreeItem item) throws RepositoryException {
        Node parent;
        if (item.getParent() == null) {
            parent = JcrUtil.getOrCreate(session.getRootNode(), ROOT);
        } else {
            parent = node(session, item.getParent().getId());
            if (parent == null) {
                return new NotFoundException("Unsaved parent " + item.getParent().getName());
            }
        }
        String name = Text.escapeIllegalJcrChars(item.getName());
        if (item.getId() == null) {
            if (parent.hasNode(name)) {
                return new DuplicateItemException(item.getName());
            }
            Node n = parent.addNode(name, "nt:unstructured");
            n.addMixin("mix:referenceable");
            n.setProperty("name", item.getName());
            item.setId(n.getIdentifier());
        } else {
            Node n = node(session, item.getId());
            if (n == null) {
                return new NotFoundException(item.getId());
            }
            if (!n.getName().equals(name) || !n.getParent().isSame(parent)) {
                if (parent.hasNode(name)) {
                    return new DuplicateItemException(item.getName());
                }
                session.move(n.getPath(), parent.getPath() + "/" + name);
            }
            n.setProperty("name", item.getName());
        }
        for (TreeItem child : item.getChildren()) {
            if (child.getId() == null) {
                child.setParent(item);
                Exception problem = store(session, child);
                if (problem != null) {
                    return problem;
                }
            }
        }
        return null;
    }

    public TreeItem get(final String id) throws NotFoundException {
        TreeItem item = (TreeItem) JcrUtil.doInTransaction(sessionFactory, new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                Node n = node(session, id);
                return n == null ? null : load(n);
            }
        });
        if (item == null) {
            throw new NotFoundException(id);
        }
        return item;
    }

    /** The tree item at a path of names such as "Server Groups/Production", or null. */
    public TreeItem getTreeItem(final String path) {
        return (TreeItem) JcrUtil.doInTransaction(sessionFactory, new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                Node n = JcrUtil.getOrCreate(session.getRootNode(), ROOT);
                for (String name : path.split("/")) {
                    if (name.isEmpty()) {
                        continue;
                    }
                    String escaped = Text.escapeIllegalJcrChars(name);
                    if (!n.hasNode(escaped)) {
                        return null;
                    }
                    n = n.getNode(escaped);
                }
                return n.getDepth() == 1 ? null : load(n);
            }
        });
    }

    /** The tree items whose property ("name") is like the value, where '%' stands for any text. */
    @SuppressWarnings("unchecked")
    public List<TreeItem> find(final String property, final String value) {
        final Pattern pattern = like(value);
        return (List<TreeItem>) JcrUtil.doInTransaction(sessionFactory, new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                List<TreeItem> found = new ArrayList<TreeItem>();
                collect(JcrUtil.getOrCreate(session.getRootNode(), ROOT), property, pattern, found);
                return found;
            }
        });
    }

    private void collect(Node parent, String property, Pattern pattern, List<TreeItem> found) throws RepositoryException {
        for (NodeIterator it = parent.getNodes(); it.hasNext();) {
            Node n = it.nextNode();
            if (n.hasProperty(property) && pattern.matcher(n.getProperty(property).getString()).matches()) {
                found.add(load(n));
            }
            collect(n, property, pattern, found);
        }
    }

    static Pattern like(String value) {
        List<String> parts = new ArrayList<String>();
        for (String part : value.split("%", -1)) {
            parts.add(Pattern.quote(part));
        }
        return Pattern.compile(String.join(".*", parts), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    /** Deletes the tree item and its descendants; nothing when there is no such item. */
    public void delete(final String id) {
        JcrUtil.doInTransaction(sessionFactory, new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                Node n = node(session, id);
                if (n != null) {
                    n.remove();
                    session.save();
                }
                return null;
            }
        });
    }

    private static Node node(Session session, String id) throws RepositoryException {
        Node n = JcrUtil.getNodeByIdentifier(session, id);
        return n != null && n.getPath().startsWith("/" + ROOT + "/") ? n : null;
    }

    /** The tree item of the node, with its ancestors and all its descendants. */
    private static TreeItem load(Node n) throws RepositoryException {
        TreeItem item = loadDown(n);
        TreeItem child = item;
        for (Node p = n.getParent(); p.getDepth() > 1; p = p.getParent()) {
            TreeItem parent = new TreeItem(p.getProperty("name").getString());
            parent.setId(p.getIdentifier());
            parent.getChildren().add(child);
            child.setParent(parent);
            child = parent;
        }
        return item;
    }

    private static TreeItem loadDown(Node n) throws RepositoryException {
        TreeItem item = new TreeItem(n.getProperty("name").getString());
        item.setId(n.getIdentifier());
        for (NodeIterator it = n.getNodes(); it.hasNext();) {
            item.addChild(loadDown(it.nextNode()));
        }
        return item;
    }

    private static void rethrow(Object problem) throws DuplicateItemException, NotFoundException {
        if (problem instanceof DuplicateItemException) {
            throw (DuplicateItemException) problem;
        }
        if (problem instanceof NotFoundException) {
            throw (NotFoundException) problem;
        }
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }
}
