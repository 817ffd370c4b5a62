package com.garletia.mmc.tracking.search;

/**
 * An operator of a criterion, named by its id: unary ones take no value.
 */
public class Operator {

    /**
     * Decides whether Criterion requires a value: BINARY needs one, UNARY does not.
     */
    public enum Arity { UNARY, BINARY }

    private final String id;
    private final Arity arity;

    /**
     * There is no equals override, so two operators with the same id are different objects.
     * Compare them with id().
     */
    public Operator(final String id, final Arity arity) {
        if (id == null) {
            throw new IllegalArgumentException("null id");
        }
        if (arity == null) {
            throw new IllegalArgumentException("null arity");
        }
        this.id = id;
        this.arity = arity;
    }

    public final String id() {
        return id;
    }

    public final Arity getArity() {
        return arity;
    }

    @Override
    public String toString() {
        return id;
    }

}
