/*
 * Holds the figures of one memory pool as a plain serializable bean filled through its setters;
 * each long field stays 0 and each string null until set.
 */
package com.garletia.common.agent.memory;

import java.io.Serializable;

/**
 * The usage of one memory pool of the agent's JVM.
 */
public class MemoryPool implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * Free text; no enum limits its values.
     */
    private String type;
    private long init;
    private long used;
    private long committed;
    /**
     * Each figure is stored as given; nothing checks that used stays within committed or committed
     * within max.
     */
    private long max;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getInit() {
        return init;
    }

    public void setInit(long init) {
        this.init = init;
    }

    public long getUsed() {
        return used;
    }

    public void setUsed(long used) {
        this.used = used;
    }

    public long getCommitted() {
        return committed;
    }

    public void setCommitted(long committed) {
        this.committed = committed;
    }

    public long getMax() {
        return max;
    }

    public void setMax(long max) {
        this.max = max;
    }
}
