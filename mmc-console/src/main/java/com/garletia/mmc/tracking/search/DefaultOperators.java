/*
 * Lists the repository's ten operators, each with its display id and arity. create() turns one
 * into a plain Operator carrying those two values, which is what a Criterion holds.
 */
package com.garletia.mmc.tracking.search;

/**
 * The operators the tracking repository knows.
 */
public enum DefaultOperators {

    EQUALS("equals", Operator.Arity.BINARY),
    STARTS_WITH("starts with", Operator.Arity.BINARY),
    CONTAINS("contains", Operator.Arity.BINARY),
    ENDS_WITH("ends with", Operator.Arity.BINARY),
    /**
     * Only the two emptiness checks are unary, so they alone may go into a Criterion without a
     * value.
     */
    IS_EMPTY("is empty", Operator.Arity.UNARY),
    IS_NOT_EMPTY("is not empty", Operator.Arity.UNARY),
    GREATER_THAN("greater than", Operator.Arity.BINARY),
    GREATER_THAN_OR_EQUALS("greater than or equals", Operator.Arity.BINARY),
    LESS_THAN("less than", Operator.Arity.BINARY),
    LESS_THAN_OR_EQUALS("less than or equals", Operator.Arity.BINARY);

    private final String id;
    private final Operator.Arity arity;

    DefaultOperators(final String id, final Operator.Arity arity) {
        this.id = id;
        this.arity = arity;
    }

    public final String id() {
        return id;
    }

    public final Operator.Arity arity() {
        return arity;
    }

    /**
     * Returns a new Operator on each call, and Operator defines no equals, so compare operators by
     * id() rather than by reference.
     */
    public final Operator create() {
        return new Operator(id, arity);
    }

}
