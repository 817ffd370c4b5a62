package com.garletia.mmc.tracking.search;

/**
 * The match types the tracking repository knows: every criterion must hold, or any one.
 */
public enum DefaultMatchTypes {

    /**
     * These ids are what a MatchType holds, e.g. new MatchType(ALL.id()).
     */
    ALL("all"),
    ANY("any");

    private final String id;

    DefaultMatchTypes(final String id) {
        this.id = id;
    }

    public final String id() {
        return id;
    }

}
