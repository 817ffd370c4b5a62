/*
 * Describes one thread pool: its name, owning application, sizing limits, timeouts, queue sizes,
 * active task count and the action taken when the pool is exhausted. getType classifies the pool
 * from its name, getPoolExhaustedActionAsString turns the numeric action code into its text label,
 * and compareTo orders pools by name. The name must be set before getType or compareTo is called,
 * and before getPrettyName once an application name is set.
 */
package com.garletia.mmc;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

public class ThreadPoolInfo implements Serializable, BeanModelTag, Comparable<ThreadPoolInfo> {

    private static final long serialVersionUID = 1L;

    /**
     * These numeric exhausted-action codes are stored in poolExhaustedAction. Each has a matching
     * text constant below, and getPoolExhaustedActionAsString pairs them.
     */
    public static final int WHEN_EXHAUSTED_WAIT = 0;
    public static final int WHEN_EXHAUSTED_DISCARD = 1;
    public static final int WHEN_EXHAUSTED_DISCARD_OLDEST = 2;
    public static final int WHEN_EXHAUSTED_ABORT = 3;
    public static final int WHEN_EXHAUSTED_RUN = 4;

    public static final String WHEN_EXHAUSTED_WAIT_TEXT = "WAIT";
    public static final String WHEN_EXHAUSTED_DISCARD_TEXT = "DISCARD";
    public static final String WHEN_EXHAUSTED_DISCARD_OLDEST_TEXT = "DISCARD_OLDEST";
    public static final String WHEN_EXHAUSTED_ABORT_TEXT = "ABORT";
    public static final String WHEN_EXHAUSTED_RUN_TEXT = "RUN";

    private String name;
    private String applicatioName;
    /**
     * Holds one of the WHEN_EXHAUSTED codes; the setter does not check the range.
     */
    private int poolExhaustedAction;
    private int poolSize;
    private int corePoolSize;
    private int maxActive;
    private int maxIdle;
    private long ttl;
    private long waitTimeout;
    private int maxBufferSize;
    private int currentQueueSize;
    private int activeTasksCount;

    public ThreadPoolInfo() {
    }

    public String getType() {
        // The suffix checks run first and the exact MuleServer match runs last. "http.receiver"
        // gives Receiver, "MuleServer" gives System, and a name matching none of these gives
        // Service.
        if (name.endsWith(".dispatcher")) {
            return "Dispatcher";
        } else if (name.endsWith(".receiver")) {
            return "Receiver";
        } else if (name.endsWith(".requester")) {
            return "Requester";
        } else if (name.equals("MuleServer")) {
            return "System";
        } else {
            return "Service";
        }
    }

    public String getPoolExhaustedActionAsString() {
        // The field defaults to 0, so an unset action reads as WAIT. Any code outside 0 to 4
        // throws AssertionError instead of returning a label.
        switch (getPoolExhaustedAction()) {
            case WHEN_EXHAUSTED_ABORT:
                return WHEN_EXHAUSTED_ABORT_TEXT;
            case WHEN_EXHAUSTED_DISCARD:
                return WHEN_EXHAUSTED_DISCARD_TEXT;
            case WHEN_EXHAUSTED_DISCARD_OLDEST:
                return WHEN_EXHAUSTED_DISCARD_OLDEST_TEXT;
            case WHEN_EXHAUSTED_RUN:
                return WHEN_EXHAUSTED_RUN_TEXT;
            case WHEN_EXHAUSTED_WAIT:
                return WHEN_EXHAUSTED_WAIT_TEXT;
            default:
                throw new AssertionError("Unrecognized pool exhausted action code: " + poolExhaustedAction);
        }
    }

    public int getActiveTasksCount() {
        return activeTasksCount;
    }

    public void setActiveTasksCount(int activeTasksCount) {
        this.activeTasksCount = activeTasksCount;
    }

    public int getPoolExhaustedAction() {
        return poolExhaustedAction;
    }

    public void setPoolExhaustedAction(int poolExhaustedAction) {
        this.poolExhaustedAction = poolExhaustedAction;
    }

    public String getName() {
        return name;
    }

    /**
     * With an application name set, drops everything up to two characters past the first ']'.
     * "[myapp].receiver" has ']' at index 6, so the result starts at index 8 and is "receiver".
     * With no application name, the full name comes back.
     */
    public String getPrettyName() {
        if (applicatioName == null) {
            return name;
        }
        return name.substring(name.indexOf(']') + 2);
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Whether this value is null decides if getPrettyName trims the pool name.
     */
    public String getApplicationName() {
        return applicatioName;
    }

    public void setApplicationName(String applicatioName) {
        this.applicatioName = applicatioName;
    }

    public int getPoolSize() {
        return poolSize;
    }

    public void setPoolSize(int poolSize) {
        this.poolSize = poolSize;
    }

    public int getCorePoolSize() {
        return corePoolSize;
    }

    public void setCorePoolSize(int corePoolSize) {
        this.corePoolSize = corePoolSize;
    }

    public int getMaxActive() {
        return maxActive;
    }

    public void setMaxActive(int maxActive) {
        this.maxActive = maxActive;
    }

    public int getMaxIdle() {
        return maxIdle;
    }

    public void setMaxIdle(int maxIdle) {
        this.maxIdle = maxIdle;
    }

    public long getTtl() {
        return ttl;
    }

    public void setTtl(long ttl) {
        this.ttl = ttl;
    }

    public long getWaitTimeout() {
        return waitTimeout;
    }

    public void setWaitTimeout(long waitTimeout) {
        this.waitTimeout = waitTimeout;
    }

    public int getMaxBufferSize() {
        return maxBufferSize;
    }

    public void setMaxBufferSize(int maxBufferSize) {
        this.maxBufferSize = maxBufferSize;
    }

    public void setCurrentQueueSize(int currentQueueSize) {
        this.currentQueueSize = currentQueueSize;
    }

    public int getCurrentQueueSize() {
        return currentQueueSize;
    }


    /**
     * Orders by String.compareTo on the names, which is case-sensitive by character code, so
     * "Zeta" sorts before "alpha".
     */
    public int compareTo(ThreadPoolInfo arg0) {
        return name.compareTo(arg0.getName());
    }
}
