package com.garletia.mmc.tracking.search;

/**
 * How the criteria of a query combine, named by its id (see {@link DefaultMatchTypes}).
 */
public class MatchType {

    private final String id;

    /**
     * Any non-null id is accepted. It is not checked against DefaultMatchTypes.
     */
    public MatchType(final String id) {
        if (id == null) {
            throw new IllegalArgumentException("null id");
        }
        this.id = id;
    }

    public final String id() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }

}
