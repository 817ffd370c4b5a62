/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.type;

import java.util.List;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.security.AccessException;

public interface TypeManager {

    Type getTypeByName(String name) throws NotFoundException;

    Type getType(String id) throws NotFoundException;

    /** All types, the host's own first. */
    List<Type> getTypes();

    /** Saves a new type (a name not yet used) or updates one. */
    void saveType(Type type) throws AccessException, DuplicateItemException, NotFoundException;

    /** Saves a property descriptor; a descriptor for the same property replaces the earlier one. */
    void savePropertyDescriptor(PropertyDescriptor descriptor) throws AccessException, DuplicateItemException,
            NotFoundException;

    /** The descriptor of the property, or null. */
    PropertyDescriptor getPropertyDescriptorByName(String property);
}
