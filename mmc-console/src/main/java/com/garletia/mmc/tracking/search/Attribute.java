package com.garletia.mmc.tracking.search;

import java.util.Collections;
import java.util.List;

/**
 * An attribute of tracked transactions or events that criteria can be put on: its id (the entity
 * attribute or event property name), its type, and some sample values.
 */
public class Attribute {

    public enum Type { STRING, LONG_STRING, ENUM, NUMBER, DATE, DURATION }

    private final String id;
    private final Type type;
    private final List<String> samples;

    public Attribute(final String id, final Type type) {
        this(id, type, Collections.<String> emptyList());
    }

    /**
     * All three arguments are required. Use the two-argument constructor for no samples.
     */
    public Attribute(final String id, final Type type, final List<String> samples) {
        if (id == null) {
            throw new IllegalArgumentException("null id");
        }
        if (type == null) {
            throw new IllegalArgumentException("null type");
        }
        if (samples == null) {
            throw new IllegalArgumentException("null samples");
        }
        this.id = id;
        this.type = type;
        // Not copied: later changes to the caller's list show through getSamples, whose view is
        // only read-only for its own callers.
        this.samples = samples;
    }

    /**
     * The entity attribute name or the event property name that a criterion is put on.
     */
    public final String id() {
        return id;
    }

    public final Type getType() {
        return type;
    }

    public final List<String> getSamples() {
        return Collections.unmodifiableList(samples);
    }

    @Override
    public String toString() {
        return id + " (" + type + ")";
    }

}
