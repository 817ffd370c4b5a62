package com.garletia.mmc;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;
import java.util.List;

/**
 * An attribute of tracked transactions or events that search criteria can be built on, with its type
 * and sample values.
 */
public class Attribute implements Serializable, BeanModelTag
{
    private static final long serialVersionUID = 1L;

    public enum Type {STRING, LONG_STRING, ENUM, NUMBER, DATE, DURATION}

    private String name;
    private Type type;
    private boolean transaction;
    private List<String> samples;

    public Attribute()
    {
    }

    /**
     * The samples list is stored as given, not copied, so later changes to it show through
     * getSamples().
     */
    public Attribute(String name, Type type, boolean transaction, List<String> samples)
    {
        this.name = name;
        this.type = type;
        this.transaction = transaction;
        this.samples = samples;
    }

    public String getName()
    {
        return name;
    }

    public Type getType()
    {
        return type;
    }

    /**
     * @return true for an attribute of transactions, false for one of events
     */
    public boolean isTransaction()
    {
        return transaction;
    }

    public List<String> getSamples()
    {
        return samples;
    }

    public String toString()
    {
        return name;
    }
}
