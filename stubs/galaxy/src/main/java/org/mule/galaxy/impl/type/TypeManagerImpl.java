/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.impl.type;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.impl.extension.SimpleExtension;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.type.PropertyDescriptor;
import org.mule.galaxy.type.Type;
import org.mule.galaxy.type.TypeManager;

/**
 * Types and property descriptors kept in memory. Starts with the host's own types: "Workspace", "Artifact"
 * and "Artifact Version" (whose "artifact" property holds the uploaded file). A descriptor's id is its
 * property name.
 */
public class TypeManagerImpl implements TypeManager {

    private final Map<String, Type> types = new LinkedHashMap<String, Type>();
    private final Map<String, PropertyDescriptor> descriptors = new LinkedHashMap<String, PropertyDescriptor>();

    public TypeManagerImpl() {
        Type workspace = hostType("Workspace");
        Type artifactVersion = hostType("Artifact Version");
        Type artifact = hostType("Artifact");
        artifact.getAllowedChildren().add(artifactVersion);
        PropertyDescriptor content = new PropertyDescriptor("artifact", "Artifact", SimpleExtension.ARTIFACT);
        content.setType(artifactVersion);
        put(content);
        artifactVersion.getProperties().add(content);
        workspace.getAllowedChildren().add(artifact);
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
    }

    public synchronized void savePropertyDescriptor(PropertyDescriptor descriptor) throws AccessException,
            DuplicateItemException, NotFoundException {
        if (descriptor.getType() != null && descriptor.getType().getId() == null) {
            throw new NotFoundException("Unsaved type " + descriptor.getType().getName());
        }
        put(descriptor);
    }

    private void put(PropertyDescriptor descriptor) {
        descriptor.setId(descriptor.getProperty());
        descriptors.put(descriptor.getProperty(), descriptor);
    }

    public synchronized PropertyDescriptor getPropertyDescriptorByName(String property) {
        return descriptors.get(property);
    }
}
