/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.impl.jcr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;

import org.apache.jackrabbit.util.Text;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.Item;
import org.mule.galaxy.Link;
import org.mule.galaxy.Links;
import org.mule.galaxy.NewItemResult;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.Registry;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.TreeItem;
import org.mule.galaxy.artifact.Artifact;
import org.mule.galaxy.extension.Extension;
import org.mule.galaxy.impl.artifact.UploadService;
import org.mule.galaxy.impl.extension.SimpleExtension;
import org.mule.galaxy.impl.tree.TreeItemDao;
import org.mule.galaxy.query.OpRestriction;
import org.mule.galaxy.query.Query;
import org.mule.galaxy.query.QueryException;
import org.mule.galaxy.query.SearchResults;
import org.mule.galaxy.type.Type;
import org.mule.galaxy.type.TypeManager;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;

/**
 * The registry on a JCR repository: items are nodes below /registry named after the items, with their
 * properties as node properties. An item's id is "local$" followed by its node's identifier; any node of the
 * repository (such as an object stored by a reflection DAO) can be read as an item by such an id.
 */
public class JcrRegistryImpl implements Registry {

    public static final String ROOT = "registry";
    public static final String ID_PREFIX = "local$";

    static final String ITEM = "galaxy.item";
    static final String TYPE = "galaxy.type";
    static final String CREATED = "galaxy.created";
    static final String UPDATED = "galaxy.updated";
    static final String INTERNAL = "galaxy.internal";
    /** Suffix of the property telling the Java kind of a value that JCR would store otherwise. */
    static final String KIND = ".galaxyKind";

    private final Map<String, Extension> extensions = new HashMap<String, Extension>();
    private SessionFactory sessionFactory;
    private TypeManager typeManager;
    private TreeItemDao treeItemDao;
    private UploadService uploadService;

    public JcrRegistryImpl() {
        for (SimpleExtension e : new SimpleExtension[] {SimpleExtension.LINK, SimpleExtension.TREE, SimpleExtension.MAP,
                SimpleExtension.ARTIFACT}) {
            extensions.put(e.getId(), e);
        }
    }

    public Extension getExtension(String id) {
        return extensions.get(id);
    }

    public Item getItemById(final String id) throws NotFoundException, RegistryException {
        Item item = findItem(id);
        if (item == null) {
            throw new NotFoundException(id);
        }
        return item;
    }

    /** The item of that id, or null. */
    Item findItem(final String id) {
        return (Item) tx(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                Node n = nodeById(session, id);
                return n == null ? null : load(n);
            }
        });
    }

    public Item getItemByPath(final String path) throws NotFoundException, RegistryException {
        Item item = (Item) tx(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                String jcrPath = jcrPath(path);
                return session.nodeExists(jcrPath) ? load(session.getNode(jcrPath)) : null;
            }
        });
        if (item == null) {
            throw new NotFoundException(path);
        }
        return item;
    }

    private static String jcrPath(String path) {
        StringBuilder sb = new StringBuilder("/").append(ROOT);
        for (String name : path.split("/")) {
            if (!name.isEmpty()) {
                sb.append('/').append(Text.escapeIllegalJcrChars(name));
            }
        }
        return sb.toString();
    }

    public NewItemResult newItem(String name, Type type) throws DuplicateItemException, RegistryException {
        return newItem(null, name, type, null);
    }

    NewItemResult newItem(final JcrItem parent, final String name, final Type type, final Map<String, Object> properties)
            throws DuplicateItemException, RegistryException {
        Object result = tx(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                Node parentNode = parent == null ? JcrUtil.getOrCreate(session.getRootNode(), ROOT)
                        : nodeById(session, parent.getId());
                if (parentNode == null) {
                    return new RegistryException("No parent item " + parent.getPath());
                }
                String nodeName = Text.escapeIllegalJcrChars(name);
                if (parentNode.hasNode(nodeName)) {
                    return new DuplicateItemException(name);
                }
                Node n = parentNode.addNode(nodeName, "nt:unstructured");
                n.addMixin("mix:referenceable");
                n.setProperty(ITEM, true);
                n.setProperty(TYPE, type == null ? null : type.getId());
                Calendar now = Calendar.getInstance();
                n.setProperty(CREATED, now);
                n.setProperty(UPDATED, now);
                if (properties != null) {
                    write(n, properties);
                }
                session.save();
                return load(n);
            }
        });
        if (result instanceof DuplicateItemException) {
            throw (DuplicateItemException) result;
        }
        if (result instanceof RegistryException) {
            throw (RegistryException) result;
        }
        return new NewItemResult((Item) result);
    }

    public void save(final Item item) throws RegistryException {
        final JcrItem i = (JcrItem) item;
        Object problem = tx(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                Node n = nodeById(session, i.getId());
                if (n == null) {
                    return new RegistryException("Item deleted: " + i.getPath());
                }
                String nodeName = Text.escapeIllegalJcrChars(i.getName());
                if (!n.getName().equals(nodeName)) {
                    if (n.getParent().hasNode(nodeName)) {
                        return new RegistryException("An item named " + i.getName() + " exists already");
                    }
                    session.move(n.getPath(), n.getParent().getPath() + "/" + nodeName);
                }
                if (n.hasProperty(ITEM)) {
                    n.setProperty(INTERNAL, i.isInternal());
                    n.setProperty(UPDATED, Calendar.getInstance());
                }
                write(n, i.values);
                session.save();
                return null;
            }
        });
        if (problem != null) {
            throw (RegistryException) problem;
        }
    }

    void delete(final JcrItem item) {
        tx(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                Node n = nodeById(session, item.getId());
                if (n != null) {
                    n.remove();
                    session.save();
                }
                return null;
            }
        });
    }

    @SuppressWarnings("unchecked")
    List<Item> getChildren(final JcrItem item) {
        return (List<Item>) tx(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                List<Item> children = new ArrayList<Item>();
                Node n = nodeById(session, item.getId());
                if (n != null) {
                    for (NodeIterator it = n.getNodes(); it.hasNext();) {
                        Node c = it.nextNode();
                        if (c.hasProperty(ITEM)) {
                            children.add(load(c));
                        }
                    }
                }
                return children;
            }
        });
    }

    public SearchResults search(final Query query) throws RegistryException, QueryException {
        @SuppressWarnings("unchecked")
        List<Item> found = (List<Item>) tx(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                List<Item> items = new ArrayList<Item>();
                String from = jcrPath(query.getFromPath() == null ? "" : query.getFromPath());
                if (session.nodeExists(from)) {
                    collect(session.getNode(from), query, items);
                }
                return items;
            }
        });
        int start = Math.max(0, query.getStart());
        int end = query.getMaxResults() <= 0 ? found.size() : Math.min(found.size(), start + query.getMaxResults());
        return new SearchResults(found.size(), start >= end ? new ArrayList<Item>()
                : new ArrayList<Item>(found.subList(start, end)));
    }

    private void collect(Node parent, Query query, List<Item> items) throws RepositoryException {
        for (NodeIterator it = parent.getNodes(); it.hasNext();) {
            Node n = it.nextNode();
            if (!n.hasProperty(ITEM)) {
                continue;
            }
            JcrItem item = load(n);
            if (matches(item, query.getRestrictions())) {
                items.add(item);
            }
            collect(n, query, items);
        }
    }

    private static boolean matches(JcrItem item, List<OpRestriction> restrictions) {
        for (OpRestriction r : restrictions) {
            if (r.getOperator() == OpRestriction.Operator.NOT) {
                if (matches(item, List.of((OpRestriction) r.getLeft()))) {
                    return false;
                }
                continue;
            }
            List<String> actual = values(item, String.valueOf(r.getLeft()));
            boolean ok = false;
            switch (r.getOperator()) {
                case EQUALS:
                    ok = actual.contains(String.valueOf(r.getRight()));
                    break;
                case IN:
                    for (Object wanted : (Collection<?>) r.getRight()) {
                        ok |= actual.contains(String.valueOf(wanted));
                    }
                    break;
                case LIKE:
                    String like = String.valueOf(r.getRight());
                    List<String> parts = new ArrayList<String>();
                    for (String part : (like.contains("%") ? like : "%" + like + "%").split("%", -1)) {
                        parts.add(Pattern.quote(part));
                    }
                    Pattern p = Pattern.compile(String.join(".*", parts), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                    for (String a : actual) {
                        ok |= p.matcher(a).matches();
                    }
                    break;
                default:
                    break;
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** The stored values of a property as text ("x.id" reads the ids of the items x refers to). */
    private static List<String> values(JcrItem item, String property) {
        List<String> result = new ArrayList<String>();
        if ("name".equals(property)) {
            result.add(item.getName());
            return result;
        }
        if ("type".equals(property)) {
            result.add(String.valueOf(item.getTypeId()));
            return result;
        }
        Object raw = item.stored.get(property);
        if (raw == null && property.endsWith(".id")) {
            raw = item.stored.get(property.substring(0, property.length() - 3));
        }
        if (raw instanceof Collection) {
            for (Object o : (Collection<?>) raw) {
                result.add(String.valueOf(o));
            }
        } else if (raw != null) {
            result.add(String.valueOf(raw));
        }
        return result;
    }

    /** The items found by a JCR XPath query (nodes that are not items are left out), one page of them. */
    public Results<Item> doQuery(final String xpath, final int start, final int maxCount) {
        @SuppressWarnings("unchecked")
        List<Item> found = (List<Item>) tx(new JcrCallback() {
            @SuppressWarnings("deprecation")
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                List<Item> items = new ArrayList<Item>();
                NodeIterator it = session.getWorkspace().getQueryManager()
                        .createQuery(xpath, javax.jcr.query.Query.XPATH).execute().getNodes();
                while (it.hasNext()) {
                    Node n = it.nextNode();
                    if (n.hasProperty(ITEM)) {
                        items.add(load(n));
                    }
                }
                return items;
            }
        });
        int from = Math.max(0, start);
        int end = maxCount < 0 ? found.size() : Math.min(found.size(), from + maxCount);
        return new Results<Item>(from >= end ? new ArrayList<Item>() : new ArrayList<Item>(found.subList(from, end)),
                found.size());
    }

    /** Every item of the registry with a value for a link property, with its Links. */
    public List<Links> getAllLinks() {
        @SuppressWarnings("unchecked")
        List<JcrItem> all = (List<JcrItem>) tx(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                List<JcrItem> items = new ArrayList<JcrItem>();
                String root = "/" + ROOT;
                if (session.nodeExists(root)) {
                    for (Item i : searchAll(session.getNode(root))) {
                        items.add((JcrItem) i);
                    }
                }
                return items;
            }
        });
        List<Links> result = new ArrayList<Links>();
        for (JcrItem i : all) {
            for (String property : i.stored.keySet()) {
                org.mule.galaxy.type.PropertyDescriptor pd = i.getPropertyDescriptor(property);
                if (pd != null && pd.getExtension() != null && SimpleExtension.LINK.getId().equals(pd.getExtension().getId())) {
                    result.add((Links) i.getProperty(property));
                }
            }
        }
        return result;
    }

    private List<Item> searchAll(Node root) throws RepositoryException {
        List<Item> items = new ArrayList<Item>();
        collect(root, new Query(), items);
        return items;
    }

    TreeItem findTreeItem(String id) {
        try {
            return treeItemDao.get(id);
        } catch (NotFoundException e) {
            return null;
        }
    }

    Artifact getArtifact(String uploadId) {
        return uploadService.getArtifact(uploadId);
    }

    private Object tx(JcrCallback callback) {
        return JcrUtil.doInTransaction(sessionFactory, callback);
    }

    private static Node nodeById(Session session, String id) throws RepositoryException {
        if (id == null) {
            return null;
        }
        return JcrUtil.getNodeByIdentifier(session, id.substring(id.indexOf('$') + 1));
    }

    private JcrItem load(Node n) throws RepositoryException {
        Node parent = n.getDepth() > 0 ? n.getParent() : null;
        String parentId = parent != null && parent.hasProperty(ITEM) ? ID_PREFIX + parent.getIdentifier() : null;
        String path = n.getPath().startsWith("/" + ROOT + "/")
                ? n.getPath().substring(ROOT.length() + 1) : n.getPath();
        Map<String, Object> stored = new HashMap<String, Object>();
        for (PropertyIterator it = n.getProperties(); it.hasNext();) {
            Property p = it.nextProperty();
            String name = p.getName();
            if (name.startsWith("jcr:") || name.startsWith("galaxy.") || name.endsWith(KIND)) {
                continue;
            }
            String kind = n.hasProperty(name + KIND) ? n.getProperty(name + KIND).getString() : null;
            stored.put(Text.unescapeIllegalJcrChars(name), read(p, kind));
        }
        for (NodeIterator it = n.getNodes(); it.hasNext();) {
            Node c = it.nextNode();
            if (c.hasProperty(ITEM)) {
                continue;
            }
            Map<String, Object> map = new HashMap<String, Object>();
            for (PropertyIterator pit = c.getProperties(); pit.hasNext();) {
                Property p = pit.nextProperty();
                if (!p.getName().startsWith("jcr:")) {
                    map.put(Text.unescapeIllegalJcrChars(p.getName()), read(p, null));
                }
            }
            stored.put(Text.unescapeIllegalJcrChars(c.getName()), map);
        }
        return new JcrItem(this, ID_PREFIX + n.getIdentifier(), Text.unescapeIllegalJcrChars(path), parentId,
                Text.unescapeIllegalJcrChars(n.getName()),
                n.hasProperty(TYPE) ? n.getProperty(TYPE).getString() : null,
                n.hasProperty(CREATED) ? n.getProperty(CREATED).getDate() : null,
                n.hasProperty(UPDATED) ? n.getProperty(UPDATED).getDate() : null,
                n.hasProperty(INTERNAL) && n.getProperty(INTERNAL).getBoolean(), stored);
    }

    private static Object read(Property p, String kind) throws RepositoryException {
        if (p.isMultiple()) {
            List<Object> list = "TreeItems".equals(kind) ? new JcrItem.TreeIds() : new ArrayList<Object>();
            for (Value v : p.getValues()) {
                list.add(read(v, null));
            }
            return list;
        }
        return read(p.getValue(), kind);
    }

    private static Object read(Value v, String kind) throws RepositoryException {
        switch (v.getType()) {
            case PropertyType.LONG:
                return "Integer".equals(kind) ? (Object) (int) v.getLong() : (Object) v.getLong();
            case PropertyType.BOOLEAN:
                return v.getBoolean();
            case PropertyType.DOUBLE:
                return v.getDouble();
            case PropertyType.DATE:
                return "Date".equals(kind) ? (Object) v.getDate().getTime() : v.getDate();
            default:
                return v.getString();
        }
    }

    /** Writes item values into the node; links and tree items as the ids they refer to. */
    private static void write(Node n, Map<String, Object> values) throws RepositoryException {
        ValueFactory vf = n.getSession().getValueFactory();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String name = Text.escapeIllegalJcrChars(e.getKey());
            Object value = e.getValue();
            if (n.hasProperty(name)) {
                n.getProperty(name).remove();
            }
            if (n.hasProperty(name + KIND)) {
                n.getProperty(name + KIND).remove();
            }
            if (n.hasNode(name) && !n.getNode(name).hasProperty(ITEM)) {
                n.getNode(name).remove();
            }
            if (value == null) {
                continue;
            }
            if (value instanceof Links) {
                List<Value> ids = new ArrayList<Value>();
                for (Link l : ((Links) value).getLinks()) {
                    if (l.getLinkedTo() != null) {
                        ids.add(vf.createValue(l.getLinkedTo().getId()));
                    }
                }
                n.setProperty(name, ids.toArray(new Value[0]));
            } else if (value instanceof Map) {
                Node map = n.addNode(name, "nt:unstructured");
                for (Map.Entry<?, ?> me : ((Map<?, ?>) value).entrySet()) {
                    if (me.getValue() != null) {
                        map.setProperty(Text.escapeIllegalJcrChars(String.valueOf(me.getKey())), toValue(vf, me.getValue()));
                    }
                }
            } else if (value instanceof Collection) {
                List<Value> list = new ArrayList<Value>();
                boolean trees = false;
                for (Object o : (Collection<?>) value) {
                    if (o instanceof TreeItem) {
                        trees = true;
                        list.add(vf.createValue(((TreeItem) o).getId()));
                    } else if (o instanceof Item) {
                        list.add(vf.createValue(((Item) o).getId()));
                    } else if (o != null) {
                        list.add(toValue(vf, o));
                    }
                }
                n.setProperty(name, list.toArray(new Value[0]));
                if (trees || value instanceof JcrItem.TreeIds) {
                    n.setProperty(name + KIND, "TreeItems");
                }
            } else {
                n.setProperty(name, toValue(vf, value));
                if (value instanceof Integer) {
                    n.setProperty(name + KIND, "Integer");
                } else if (value instanceof Date) {
                    n.setProperty(name + KIND, "Date");
                }
            }
        }
    }

    private static Value toValue(ValueFactory vf, Object v) {
        if (v instanceof Boolean) {
            return vf.createValue((Boolean) v);
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short) {
            return vf.createValue(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return vf.createValue(((Number) v).doubleValue());
        }
        if (v instanceof Calendar) {
            return vf.createValue((Calendar) v);
        }
        if (v instanceof Date) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) v);
            return vf.createValue(c);
        }
        return vf.createValue(String.valueOf(v));
    }

    public TypeManager getTypeManager() {
        return typeManager;
    }

    public void setTypeManager(TypeManager typeManager) {
        this.typeManager = typeManager;
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public void setTreeItemDao(TreeItemDao treeItemDao) {
        this.treeItemDao = treeItemDao;
    }

    public void setUploadService(UploadService uploadService) {
        this.uploadService = uploadService;
    }
}
