/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.impl.type;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.jackrabbit.util.Text;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.impl.extension.SimpleExtension;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.type.PropertyDescriptor;
import org.mule.galaxy.type.Type;
import org.mule.galaxy.type.TypeManager;
import org.springmodules.jcr.SessionFactory;

/**
 * Types and property descriptors, kept in the repository (a node per type below /types, named by its id, and
 * a node per descriptor below /propertyDescriptors, named by its property) and held in memory, read once at
 * start. The first start makes the host's own types: "Workspace", "Artifact" and "Artifact Version" (whose
 * "artifact" property holds the uploaded file). A descriptor's id is its property name.
 */
public class TypeManagerImpl implements TypeManager {

    static final String TYPES = "types";
    static final String DESCRIPTORS = "propertyDescriptors";

    private final Map<String, Type> types = new LinkedHashMap<String, Type>();
    private final Map<String, PropertyDescriptor> descriptors = new LinkedHashMap<String, PropertyDescriptor>();
    private SessionFactory sessionFactory;

    /** Reads the stored types and descriptors; on the first start, makes and stores the host's own. */
    public synchronized void initialize() {
        JcrUtil.doInTransaction(sessionFactory, session -> {
            load(session);
            return null;
        });
        if (!types.isEmpty()) {
            return;
        }
        Type workspace = hostType("Workspace");
        Type artifactVersion = hostType("Artifact Version");
        Type artifact = hostType("Artifact");
        artifact.getAllowedChildren().add(artifactVersion);
        PropertyDescriptor content = new PropertyDescriptor("artifact", "Artifact", SimpleExtension.ARTIFACT);
        content.setType(artifactVersion);
        put(content);
        artifactVersion.getProperties().add(content);
        workspace.getAllowedChildren().add(artifact);
        for (Type t : types.values()) {
            store(t);
        }
        store(content);
    }

    private Type hostType(String name) {
        Type t = new Type();
        t.setName(name);
        t.setSystemType(true);
        t.setId(UUID.randomUUID().toString());
        types.put(t.getId(), t);
        return t;
    }

    public synchronized Type getTypeByName(String name) throws NotFoundException {
        for (Type t : types.values()) {
            if (t.getName().equals(name)) {
                return t;
            }
        }
        throw new NotFoundException(name);
    }

    public synchronized Type getType(String id) throws NotFoundException {
        Type t = id == null ? null : types.get(id);
        if (t == null) {
            throw new NotFoundException(id);
        }
        return t;
    }

    public synchronized List<Type> getTypes() {
        return new ArrayList<Type>(types.values());
    }

    public synchronized void saveType(Type type) throws AccessException, DuplicateItemException, NotFoundException {
        for (Type t : types.values()) {
            if (t.getName().equals(type.getName()) && !t.getId().equals(type.getId())) {
                throw new DuplicateItemException(type.getName());
            }
        }
        if (type.getId() == null) {
            type.setId(UUID.randomUUID().toString());
        } else if (!types.containsKey(type.getId())) {
            throw new NotFoundException(type.getId());
        }
        types.put(type.getId(), type);
        store(type);
    }

    public synchronized void savePropertyDescriptor(PropertyDescriptor descriptor) throws AccessException,
            DuplicateItemException, NotFoundException {
        if (descriptor.getType() != null && descriptor.getType().getId() == null) {
            throw new NotFoundException("Unsaved type " + descriptor.getType().getName());
        }
        put(descriptor);
        store(descriptor);
    }

    private void put(PropertyDescriptor descriptor) {
        descriptor.setId(descriptor.getProperty());
        descriptors.put(descriptor.getProperty(), descriptor);
    }

    public synchronized PropertyDescriptor getPropertyDescriptorByName(String property) {
        return descriptors.get(property);
    }

    private void store(final Type t) {
        final List<String> properties = new ArrayList<String>();
        for (PropertyDescriptor d : t.getProperties()) {
            properties.add(d.getProperty());
        }
        final List<String> children = new ArrayList<String>();
        for (Type c : t.getAllowedChildren()) {
            children.add(c.getId());
        }
        JcrUtil.doInTransaction(sessionFactory, session -> {
            Node n = JcrUtil.getOrCreate(JcrUtil.getOrCreate(session.getRootNode(), TYPES), t.getId());
            n.setProperty("name", t.getName());
            n.setProperty("systemType", t.isSystemType());
            n.setProperty("properties", properties.toArray(new String[0]));
            n.setProperty("allowedChildren", children.toArray(new String[0]));
            session.save();
            return null;
        });
    }

    private void store(final PropertyDescriptor d) {
        JcrUtil.doInTransaction(sessionFactory, session -> {
            Node root = JcrUtil.getOrCreate(session.getRootNode(), DESCRIPTORS);
            String name = Text.escapeIllegalJcrChars(d.getProperty());
            if (root.hasNode(name)) {
                root.getNode(name).remove();
            }
            Node n = root.addNode(name, "nt:unstructured");
            n.setProperty("description", d.getDescription());
            n.setProperty("multivalued", d.isMultivalued());
            n.setProperty("type", d.getType() == null ? null : d.getType().getId());
            if (d.getExtension() != null) {
                n.setProperty("extension", d.getExtension().getId());
                n.setProperty("extensionName", d.getExtension().getName());
            }
            Node configuration = n.addNode("configuration", "nt:unstructured");
            for (Map.Entry<String, String> e : d.getConfiguration().entrySet()) {
                configuration.setProperty(Text.escapeIllegalJcrChars(e.getKey()), e.getValue());
            }
            session.save();
            return null;
        });
    }

    /** Reads the types, then the descriptors, then what the types refer to. */
    private void load(Session session) throws RepositoryException {
        Node root = session.getRootNode();
        if (!root.hasNode(TYPES)) {
            return;
        }
        for (NodeIterator it = root.getNode(TYPES).getNodes(); it.hasNext();) {
            Node n = it.nextNode();
            Type t = new Type();
            t.setId(n.getName());
            t.setName(n.getProperty("name").getString());
            t.setSystemType(n.getProperty("systemType").getBoolean());
            types.put(t.getId(), t);
        }
        for (NodeIterator it = JcrUtil.getOrCreate(root, DESCRIPTORS).getNodes(); it.hasNext();) {
            Node n = it.nextNode();
            PropertyDescriptor d = new PropertyDescriptor(Text.unescapeIllegalJcrChars(n.getName()),
                    n.hasProperty("description") ? n.getProperty("description").getString() : null);
            d.setMultivalued(n.getProperty("multivalued").getBoolean());
            d.setType(n.hasProperty("type") ? types.get(n.getProperty("type").getString()) : null);
            if (n.hasProperty("extension")) {
                d.setExtension(new SimpleExtension(n.getProperty("extension").getString(),
                        n.getProperty("extensionName").getString()));
            }
            for (PropertyIterator pit = n.getNode("configuration").getProperties(); pit.hasNext();) {
                Property p = pit.nextProperty();
                if (!p.getName().startsWith("jcr:")) {
                    d.getConfiguration().put(Text.unescapeIllegalJcrChars(p.getName()), p.getString());
                }
            }
            put(d);
        }
        for (NodeIterator it = root.getNode(TYPES).getNodes(); it.hasNext();) {
            Node n = it.nextNode();
            Type t = types.get(n.getName());
            for (Value v : n.getProperty("properties").getValues()) {
                t.getProperties().add(descriptors.get(v.getString()));
            }
            for (Value v : n.getProperty("allowedChildren").getValues()) {
                t.getAllowedChildren().add(types.get(v.getString()));
            }
        }
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }
}
