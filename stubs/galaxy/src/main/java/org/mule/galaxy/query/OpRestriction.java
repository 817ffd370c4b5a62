/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.query;

import java.util.Collection;

/**
 * A condition on an item property: equal to, one of, or like (SQL-style '%' wildcards) a value; or the
 * negation of another restriction.
 */
public class OpRestriction {

    public enum Operator { EQUALS, IN, LIKE, NOT }

    private final Object left;
    private final Operator operator;
    private final Object right;

    public OpRestriction(Object left, Operator operator, Object right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public static OpRestriction eq(Object property, Object value) {
        return new OpRestriction(property, Operator.EQUALS, value);
    }

    public static OpRestriction in(Object property, Collection<?> values) {
        return new OpRestriction(property, Operator.IN, values);
    }

    public static OpRestriction like(Object property, Object value) {
        return new OpRestriction(property, Operator.LIKE, value);
    }

    /** Met when the restriction is not. */
    public static OpRestriction not(OpRestriction restriction) {
        return new OpRestriction(restriction, Operator.NOT, null);
    }

    public Object getLeft() {
        return left;
    }

    public Operator getOperator() {
        return operator;
    }

    public Object getRight() {
        return right;
    }

    @Override
    public String toString() {
        return left + " " + operator + " " + right;
    }
}
