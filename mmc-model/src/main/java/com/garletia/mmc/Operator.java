/*
 * Serializable operator value made of an identifier and an arity. toString returns the identifier,
 * so an instance from the no-argument constructor, which sets neither field, has a null string
 * form.
 */
package com.garletia.mmc;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

public class Operator implements Serializable, BeanModelTag {

    private static final long serialVersionUID = 1L;

    public enum Arity {UNARY, BINARY}

    private String id;
    private Arity arity;

    public Operator() {
    }

    public Operator(String id, Arity arity) {
        this.id = id;
        this.arity = arity;
    }

    public final String id() {
        return id;
    }

    public Arity getArity() {
        return arity;
    }

    public String toString() {
        return this.id();
    }
}
