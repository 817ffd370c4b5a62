/*
 * Pairs a thread name with its list of stack frames in a serializable holder. The frame list
 * starts empty, so a result with no frames is an empty list rather than null unless a setter
 * replaces it.
 */
package org.mule.galaxy.ee.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The stack of one thread of a server, innermost frame first.
 */
public class ThreadStackResult implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String threadName;
    /**
     * Starts empty; setThreadStack may replace it with any list, null included, and the getter
     * returns the live list, not a copy.
     */
    private List<ThreadStackElement> threadStack = new ArrayList<ThreadStackElement>();

    public ThreadStackResult()
    {
    }

    public String getThreadName()
    {
        return threadName;
    }

    public void setThreadName(String threadName)
    {
        this.threadName = threadName;
    }

    public List<ThreadStackElement> getThreadStack()
    {
        return threadStack;
    }

    public void setThreadStack(List<ThreadStackElement> threadStack)
    {
        this.threadStack = threadStack;
    }
}
