/*
 * Holds one search condition and checks it on creation. Attribute and operator are always
 * required, but a value is required only when the operator is binary, so unary operators such as
 * "is empty" may carry null. toString writes the condition back as text.
 */
package com.garletia.mmc.tracking.search;

/**
 * One condition of a query: an attribute, an operator and, for binary operators, a value as entered.
 */
public class Criterion {

    private final Attribute attribute;
    private final Operator operator;
    private final String value;

    public Criterion(final Attribute attribute, final Operator operator, final String value) {
        if (attribute == null) {
            throw new IllegalArgumentException("null attribute");
        }
        if (operator == null) {
            throw new IllegalArgumentException("null operator");
        }
        // For example, "equals" (BINARY) with a null value fails here, while "is empty" (UNARY)
        // with null passes. A unary operator given a non-null value keeps it.
        if (operator.getArity() == Operator.Arity.BINARY && value == null) {
            throw new IllegalArgumentException("null value for binary operator <" + operator.id() + ">");
        }
        this.attribute = attribute;
        this.operator = operator;
        this.value = value;
    }

    public final Attribute getAttribute() {
        return attribute;
    }

    public final Operator getOperator() {
        return operator;
    }

    public final String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // For example, attribute customId, operator "starts with" and value "ord" give "customId
        // starts with ord"; a null value adds no trailing space.
        return attribute.id() + " " + operator.id() + (value == null ? "" : " " + value);
    }

}
