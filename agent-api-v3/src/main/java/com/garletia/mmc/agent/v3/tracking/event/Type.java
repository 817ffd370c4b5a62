package com.garletia.mmc.agent.v3.tracking.event;

import java.io.Serializable;

/**
 * The type of a tracked {@link Event}: one of the {@link DefaultTypes} ids, or a
 * custom one. Types with the same name are equal.
 */
public final class Type implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    /**
     * Rejecting null here lets equals, hashCode and toString use name without null checks.
     */
    public Type(String name) {
        if (name == null) {
            throw new IllegalArgumentException("null name");
        }
        this.name = name;
    }

    public String name() {
        return name;
    }

    @Override
    public boolean equals(Object object) {
        // Compares by name only, so two separately built types with the same name match as map
        // keys.
        return object instanceof Type && name.equals(((Type) object).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
