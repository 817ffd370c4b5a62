/*
 * Collects the names of a JPA metamodel entity type's attributes into a list. The order follows
 * the iteration of the Set that getAttributes returns, so callers should not rely on it.
 */
package com.garletia.mmc.tracking.repository.jpa;

import java.util.LinkedList;
import java.util.List;

import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.EntityType;

public class JPAs {

    private JPAs() { }

    public static List<String> listAttributes(EntityType<?> type) {
        List<String> attributes = new LinkedList<String>();
        for(Attribute<?, ?> attribute : type.getAttributes()) {
            attributes.add(attribute.getName());
        }

        return attributes;
    }

}
