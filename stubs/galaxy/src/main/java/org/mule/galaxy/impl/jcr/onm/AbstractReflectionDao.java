/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.impl.jcr.onm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.Value;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jackrabbit.util.Text;
import org.mule.galaxy.Dao;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.Results;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;

/**
 * Stores objects of one class as JCR nodes below the root node "/objectsNodeName": each bean property is a
 * node property (lists of plain values are multi-valued properties; maps and nested beans are child nodes;
 * lists of beans are same-name child nodes). An object's id is its node's identifier. Node names are new
 * UUIDs, or generateNodeName(object) when the DAO does not generate them.
 */
public abstract class AbstractReflectionDao<T> implements Dao<T> {

    /** Marks the nodes that hold objects (and not the folders between them). */
    static final String OBJECT_MARKER = "galaxy.object";

    protected final Log logger = LogFactory.getLog(getClass());

    private final Class<T> type;
    private final String objectsNodeName;
    private final boolean generateNodeNames;
    private final BeanNodeMapper mapper = new BeanNodeMapper();
    private SessionFactory sessionFactory;

    protected AbstractReflectionDao(Class<T> type, String objectsNodeName, boolean generateNodeNames) throws Exception {
        this.type = type;
        this.objectsNodeName = objectsNodeName;
        this.generateNodeNames = generateNodeNames;
    }

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /** Makes the objects' root node (and the node type); called once the session factory is set. */
    public void initialize() throws Exception {
        JcrUtil.doInTransaction(sessionFactory, new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                doInitializeInJcrTransaction(session);
                return null;
            }
        });
    }

    protected void doInitializeInJcrTransaction(Session session) throws RepositoryException,
            UnsupportedRepositoryOperationException {
        JcrNodeTypes.ensureNodeType(session, getNodeType());
        getObjectsNode(session);
    }

    /** The node type of the object nodes. */
    protected String getNodeType() {
        return "nt:unstructured";
    }

    protected Node getObjectsNode(Session session) throws RepositoryException {
        return JcrUtil.getOrCreate(session.getRootNode(), objectsNodeName);
    }

    /** The node under which a new object's node is added; the objects node itself by default. */
    protected Node getNodeForObject(Node parent, T t) throws RepositoryException {
        return parent;
    }

    /** The node name of an object when the DAO does not generate names. */
    protected String generateNodeName(T t) {
        return UUID.randomUUID().toString();
    }

    /** The object's name as people know it, for messages. */
    protected String getObjectNodeName(T t) {
        return generateNodeName(t);
    }

    /** Writes the object's properties into its node. */
    protected void persist(T o, Node node, Session session) throws Exception {
        mapper.write(o, node);
    }

    protected T build(Node node, Session session) throws Exception {
        T t = type.getDeclaredConstructor().newInstance();
        mapper.read(node, t);
        return t;
    }

    /** Runs the callback in the thread's JCR session (or a new one, bound to the thread meanwhile). */
    protected Object execute(JcrCallback callback) {
        return JcrUtil.doInTransaction(sessionFactory, callback);
    }

    /** As execute, one caller of this DAO at a time. */
    protected synchronized Object executeLocked(JcrCallback callback) {
        return execute(callback);
    }

    public T get(final String id) throws NotFoundException {
        Object o = execute(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                Node node = findNode(session, id);
                return node == null ? null : buildQuietly(node, session);
            }
        });
        if (o == null) {
            throw new NotFoundException(id);
        }
        return type.cast(o);
    }

    private Node findNode(Session session, String id) throws RepositoryException {
        Node node = JcrUtil.getNodeByIdentifier(session, id);
        if (node == null) {
            return null;
        }
        String root = getObjectsNode(session).getPath() + "/";
        return node.getPath().startsWith(root) && node.hasProperty(OBJECT_MARKER) ? node : null;
    }

    private T buildQuietly(Node node, Session session) {
        try {
            return build(node, session);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + type.getName() + " from " + node, e);
        }
    }

    public void save(final T t) throws DuplicateItemException, NotFoundException {
        Object problem = executeLocked(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                String id = mapper.getId(t);
                Node node;
                if (id == null) {
                    Node parent = getNodeForObject(getObjectsNode(session), t);
                    String name = generateNodeNames ? UUID.randomUUID().toString() : generateNodeName(t);
                    if (parent.hasNode(name)) {
                        return new DuplicateItemException(getObjectNodeName(t));
                    }
                    node = parent.addNode(name, getNodeType());
                    node.addMixin("mix:referenceable");
                    node.setProperty(OBJECT_MARKER, true);
                    mapper.setId(t, node.getIdentifier());
                } else {
                    node = findNode(session, id);
                    if (node == null) {
                        return new NotFoundException(id);
                    }
                    if (!generateNodeNames && !node.getName().equals(generateNodeName(t))) {
                        Node parent = node.getParent();
                        if (parent.hasNode(generateNodeName(t))) {
                            return new DuplicateItemException(getObjectNodeName(t));
                        }
                        session.move(node.getPath(), parent.getPath() + "/" + generateNodeName(t));
                    }
                }
                try {
                    persist(t, node, session);
                } catch (RepositoryException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot store " + t, e);
                }
                session.save();
                return null;
            }
        });
        if (problem instanceof DuplicateItemException) {
            throw (DuplicateItemException) problem;
        }
        if (problem instanceof NotFoundException) {
            throw (NotFoundException) problem;
        }
    }

    public void delete(final String id) {
        executeLocked(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                Node node = findNode(session, id);
                if (node != null) {
                    node.remove();
                    session.save();
                }
                return null;
            }
        });
    }

    public List<T> listAll() {
        return find((Map<String, Object>) null);
    }

    public List<T> find(String property, String value) {
        return find(Collections.<String, Object>singletonMap(property, value));
    }

    public List<T> find(final Map<String, Object> criteria) {
        @SuppressWarnings("unchecked")
        List<T> result = (List<T>) execute(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                List<T> found = new ArrayList<T>();
                for (Node n : matching(session, criteria)) {
                    found.add(buildQuietly(n, session));
                }
                return found;
            }
        });
        return result;
    }

    public Results<T> find(Map<String, Object> criteria, int start, int pageSize) {
        return find(criteria, null, true, start, pageSize);
    }

    public Results<T> find(final Map<String, Object> criteria, final String sortProperty, final boolean ascending,
                           final int start, final int pageSize) {
        @SuppressWarnings("unchecked")
        Results<T> result = (Results<T>) execute(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                List<Node> nodes = matching(session, criteria);
                if (sortProperty != null) {
                    sort(nodes, sortProperty, ascending);
                }
                return page(nodes, start, pageSize, session);
            }
        });
        return result;
    }

    public long count(final Map<String, Object> criteria) {
        return (Long) execute(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                return Long.valueOf(matching(session, criteria).size());
            }
        });
    }

    /** The objects found by an XPath query over the whole repository. */
    protected List<T> doQuery(final String xpath) {
        return doQuery(xpath, 0, -1).getData();
    }

    /** One page of the objects found by an XPath query, and their total number. */
    protected Results<T> doQuery(final String xpath, final int start, final int count) {
        @SuppressWarnings("unchecked")
        Results<T> result = (Results<T>) execute(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                List<Node> nodes = new ArrayList<Node>();
                for (NodeIterator it = query(session, xpath).getNodes(); it.hasNext();) {
                    Node n = it.nextNode();
                    if (n.hasProperty(OBJECT_MARKER)) {
                        nodes.add(n);
                    }
                }
                return page(nodes, start, count, session);
            }
        });
        return result;
    }

    /** Runs an XPath query in the thread's session (call it inside a JcrCallback). */
    protected QueryResult query(final String xpath) throws RepositoryException {
        return (QueryResult) execute(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                return query(session, xpath);
            }
        });
    }

    @SuppressWarnings("deprecation")
    private static QueryResult query(Session session, String xpath) throws RepositoryException {
        QueryManager qm = session.getWorkspace().getQueryManager();
        return qm.createQuery(xpath, javax.jcr.query.Query.XPATH).execute();
    }

    /** An XPath predicate requiring each property to equal its value: "@a = 'x' and @b = 2". */
    protected String createPredicate(Map<String, Object> criteria) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : criteria.entrySet()) {
            if (sb.length() > 0) {
                sb.append(" and ");
            }
            sb.append('@').append(e.getKey()).append(" = ");
            Object v = e.getValue();
            if (v instanceof Number) {
                sb.append(v);
            } else {
                String s = v instanceof Enum ? ((Enum<?>) v).name() : String.valueOf(v);
                sb.append('\'').append(s.replace("'", "''")).append('\'');
            }
        }
        return sb.toString();
    }

    private Results<T> page(List<Node> nodes, int start, int count, Session session) {
        List<T> data = new ArrayList<T>();
        int end = count < 0 ? nodes.size() : Math.min(nodes.size(), start + count);
        for (int i = Math.max(0, start); i < end; i++) {
            data.add(buildQuietly(nodes.get(i), session));
        }
        return new Results<T>(data, nodes.size());
    }

    /** The object nodes below the objects node whose properties equal all the criteria's values. */
    private List<Node> matching(Session session, Map<String, Object> criteria) throws RepositoryException {
        List<Node> result = new ArrayList<Node>();
        collect(getObjectsNode(session), criteria, result);
        return result;
    }

    private void collect(Node folder, Map<String, Object> criteria, List<Node> result) throws RepositoryException {
        for (NodeIterator it = folder.getNodes(); it.hasNext();) {
            Node n = it.nextNode();
            if (!n.hasProperty(OBJECT_MARKER)) {
                collect(n, criteria, result);
            } else if (matches(n, criteria)) {
                result.add(n);
            }
        }
    }

    private static boolean matches(Node n, Map<String, Object> criteria) throws RepositoryException {
        if (criteria == null) {
            return true;
        }
        for (Map.Entry<String, Object> e : criteria.entrySet()) {
            String name = e.getKey();
            Object v = e.getValue();
            String wanted = v == null ? null : v instanceof Enum ? ((Enum<?>) v).name() : String.valueOf(v);
            if (!n.hasProperty(name)) {
                if (wanted != null) {
                    return false;
                }
                continue;
            }
            Property p = n.getProperty(name);
            boolean found = false;
            for (Value value : p.isMultiple() ? p.getValues() : new Value[] {p.getValue()}) {
                if (value.getString().equals(wanted)) {
                    found = true;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static void sort(List<Node> nodes, final String property, final boolean ascending) {
        Collections.sort(nodes, new Comparator<Node>() {
            public int compare(Node a, Node b) {
                try {
                    String x = a.hasProperty(property) ? a.getProperty(property).getString() : "";
                    String y = b.hasProperty(property) ? b.getProperty(property).getString() : "";
                    int c = x.compareTo(y);
                    return ascending ? c : -c;
                } catch (RepositoryException e) {
                    return 0;
                }
            }
        });
    }

    /** Escapes a name for use as a JCR node or property name. */
    static String escape(String name) {
        return Text.escapeIllegalJcrChars(name);
    }
}
