/*
 * Holds one JVM thread as a serializable snapshot: its id, name and state as text, its blocked and
 * waited counts, three flags, the lock it waits on with that lock's owner, and one stack frame as
 * its execution point. It holds values only and never reads a live thread.
 */
package com.garletia.common.agent.thread;

import java.io.Serializable;

/**
 * A thread of the agent's JVM, as its thread MX bean describes it.
 */
public class SunThread implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String name;
    /**
     * A plain string, so nothing limits it to the names of Thread.State.
     */
    private String state;
    private long blockedCount;
    private long waitedCount;
    /**
     * A stored flag, false until set.
     */
    private boolean deadlocked;
    private boolean inNative;
    private boolean suspended;
    /**
     * Both stay null until set; nothing ties lockOwnerName to the name of another SunThread.
     */
    private String lockName;
    private String lockOwnerName;
    /**
     * A single frame, not the whole stack; null until set.
     */
    private ThreadStackElement executionPoint;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public long getBlockedCount() {
        return blockedCount;
    }

    public void setBlockedCount(long blockedCount) {
        this.blockedCount = blockedCount;
    }

    public long getWaitedCount() {
        return waitedCount;
    }

    public void setWaitedCount(long waitedCount) {
        this.waitedCount = waitedCount;
    }

    public boolean isDeadlocked() {
        return deadlocked;
    }

    public void setDeadlocked(boolean deadlocked) {
        this.deadlocked = deadlocked;
    }

    public boolean isInNative() {
        return inNative;
    }

    public void setInNative(boolean inNative) {
        this.inNative = inNative;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public String getLockName() {
        return lockName;
    }

    public void setLockName(String lockName) {
        this.lockName = lockName;
    }

    public String getLockOwnerName() {
        return lockOwnerName;
    }

    public void setLockOwnerName(String lockOwnerName) {
        this.lockOwnerName = lockOwnerName;
    }

    public ThreadStackElement getExecutionPoint() {
        return executionPoint;
    }

    public void setExecutionPoint(ThreadStackElement executionPoint) {
        this.executionPoint = executionPoint;
    }
}
