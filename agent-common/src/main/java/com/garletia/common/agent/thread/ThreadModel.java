package com.garletia.common.agent.thread;

import java.io.Serializable;

/**
 * A thread of the agent's JVM with the class loader it runs in.
 */
public class ThreadModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * Kept as a string rather than a ClassLoader reference, which keeps this class serializable.
     */
    private String classLoader;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClassLoader() {
        return classLoader;
    }

    public void setClassLoader(String classLoader) {
        this.classLoader = classLoader;
    }
}
