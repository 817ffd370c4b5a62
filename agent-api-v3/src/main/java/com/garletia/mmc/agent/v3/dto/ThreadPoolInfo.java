package com.garletia.mmc.agent.v3.dto;

import java.io.Serializable;

/**
 * Serializable snapshot of one thread pool: its sizes, its current queue and active task counts,
 * and the profile it was configured with. Counts start at 0 and references at null until set.
 */
public class ThreadPoolInfo implements Serializable
{

    /**
     * @uml.property  name="serialVersionUID"
     */
    private static final long serialVersionUID = 1L;

    /**
     * @uml.property  name="threadingProfile"
     */
    private ThreadingProfile threadingProfile;

    /**
     * @uml.property  name="name"
     */
    private String name;

    /**
     * @uml.property  name="applicationName"
     */
    private String applicationName;

    /**
     * @uml.property  name="corePoolSize"
     */
    private int corePoolSize;

    /**
     * @uml.property  name="poolSize"
     */
    private int poolSize;

    /**
     * @uml.property  name="currentQueueSize"
     */
    private int currentQueueSize;

    /**
     * @uml.property  name="activeTasksCount"
     */
    private int activeTasksCount;

    /**
     * toString returns the lowercase description, so string concatenation prints "dispatcher",
     * while name() and valueOf still use the constant names. valueOf("dispatcher") throws
     * IllegalArgumentException.
     */
    public enum Type
    {

        SYSTEM("system"), 
        SERVICE("service"), 
        RECEIVER("receiver"), 
        DISPATCHER("dispatcher"), 
        REQUESTER("requester");

        /**
		 * @uml.property  name="description"
		 */
        private String description;

        Type(String description)
        {
            this.description = description;
        }

        @Override
        public String toString()
        {
            return description;
        }
    }

    /**
     * Derives the pool type from the suffix of the pool name.
     */
    public ThreadPoolInfo.Type getType()
    {
        // The name must be set first; a null name throws NullPointerException on the first check.
        // Matching is case-sensitive and by suffix: "app.dispatcher" gives DISPATCHER, but
        // "app.Dispatcher" gives SERVICE. No name can end with two of these suffixes at once, so
        // the order of the checks does not change the result.
        ThreadPoolInfo.Type type;

        if (this.name.endsWith(".dispatcher"))
        {
            type = ThreadPoolInfo.Type.DISPATCHER;
        }
        else if (this.name.endsWith(".receiver"))
        {
            type = ThreadPoolInfo.Type.RECEIVER;
        }
        else if (this.name.endsWith(".requester"))
        {
            type = ThreadPoolInfo.Type.REQUESTER;
        }
        else if (this.name.equals("MuleServer"))
        {
            // This is an exact match only; a name that merely contains this string falls through
            // to SERVICE.
            type = ThreadPoolInfo.Type.SYSTEM;
        }
        else
        {
            // Every other name, including an empty one, counts as a service pool.
            type = ThreadPoolInfo.Type.SERVICE;
        }

        return type;
    }

    /**
     * Getter of the property <tt>activeTasksCount</tt>
     * @return  Returns the activeTasksCount.
     * @uml.property  name="activeTasksCount"
     */
    public int getActiveTasksCount()
    {
        return activeTasksCount;
    }

    /**
     * Setter of the property <tt>activeTasksCount</tt>
     * @param activeTasksCount  The activeTasksCount to set.
     * @uml.property  name="activeTasksCount"
     */
    public void setActiveTasksCount(int activeTasksCount)
    {
        this.activeTasksCount = activeTasksCount;
    }

    /**
     * Getter of the property <tt>currentQueueSize</tt>
     * @return  Returns the currentQueueSize.
     * @uml.property  name="currentQueueSize"
     */
    public int getCurrentQueueSize()
    {
        return currentQueueSize;
    }

    /**
     * Setter of the property <tt>currentQueueSize</tt>
     * @param currentQueueSize  The currentQueueSize to set.
     * @uml.property  name="currentQueueSize"
     */
    public void setCurrentQueueSize(int currentQueueSize)
    {
        this.currentQueueSize = currentQueueSize;
    }

    /**
     * Getter of the property <tt>threadingProfile</tt>
     * @return  Returns the threadingProfile.
     * @uml.property  name="threadingProfile"
     */
    public ThreadPoolInfo.ThreadingProfile getThreadingProfile()
    {
        // Null until set. The profile is shared by reference, not copied.
        return threadingProfile;
    }

    /**
     * Setter of the property <tt>threadingProfile</tt>
     * @param threadingProfile  The threadingProfile to set.
     * @uml.property  name="threadingProfile"
     */
    public void setThreadingProfile(ThreadingProfile threadingProfile)
    {
        this.threadingProfile = threadingProfile;
    }

    /**
     * Getter of the property <tt>poolSize</tt>
     * @return  Returns the poolSize.
     * @uml.property  name="poolSize"
     */
    public int getPoolSize()
    {
        return poolSize;
    }

    /**
     * Setter of the property <tt>poolSize</tt>
     * @param poolSize  The poolSize to set.
     * @uml.property  name="poolSize"
     */
    public void setPoolSize(int poolSize)
    {
        this.poolSize = poolSize;
    }

    /**
     * Setter of the property <tt>corePoolSize</tt>
     * @param corePoolSize  The corePoolSize to set.
     * @uml.property  name="corePoolSize"
     */
    public void setCorePoolSize(int corePoolSize)
    {
        this.corePoolSize = corePoolSize;
    }

    /**
     * Getter of the property <tt>corePoolSize</tt>
     * @return  Returns the corePoolSize.
     * @uml.property  name="corePoolSize"
     */
    public int getCorePoolSize()
    {
        return corePoolSize;
    }

    /**
     * Getter of the property <tt>name</tt>
     * @return  Returns the name.
     * @uml.property  name="name"
     */
    public String getName()
    {
        return name;
    }

    /**
     * Setter of the property <tt>name</tt>
     * @param name  The name to set.
     * @uml.property  name="name"
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Getter of the property <tt>applicationName</tt>
     * @return  Returns the applicationName.
     * @uml.property  name="applicationName"
     */
    public String getApplicationName()
    {
        return applicationName;
    }

    /**
     * Setter of the property <tt>applicationName</tt>
     * @param applicationName  The applicationName to set.
     * @uml.property  name="applicationName"
     */
    public void setApplicationName(String applicationName)
    {
        this.applicationName = applicationName;
    }

    /**
     * Static nested, so it serializes without any reference to an enclosing ThreadPoolInfo and can
     * be built on its own. Fields start at 0 or false until set, so a fresh profile reports pool
     * exhausted action 0, which is WHEN_EXHAUSTED_WAIT.
     */
    public static class ThreadingProfile implements Serializable
    {

        /**
         * @uml.property  name="serialVersionUID"
         */
        private static final long serialVersionUID = 1L;

        /**
         * @uml.property  name="maxThreadsActive"
         */
        private int maxThreadsActive;

        /**
         * @uml.property  name="maxThreadsIdle"
         */
        private int maxThreadsIdle;

        /**
         * @uml.property  name="threadTTL"
         */
        private long threadTTL;

        /**
         * @uml.property  name="threadWaitTimeout"
         */
        private long threadWaitTimeout;

        /**
         * @uml.property  name="poolExhaustedAction"
         */
        private int poolExhaustedAction;

        /**
         * @uml.property  name="maxBufferSize"
         */
        private int maxBufferSize;

        /**
         * @uml.property  name="doThreading"
         */
        private boolean doThreading;

        /**
         * These codes are stored in poolExhaustedAction and mapped to names by
         * getPoolExhaustedActionAsString. The setter accepts any int, not only these. A new code
         * needs a matching case there, or conversion throws.
         */
        public static final int WHEN_EXHAUSTED_WAIT = 0;

        public static final int WHEN_EXHAUSTED_DISCARD = 1;

        public static final int WHEN_EXHAUSTED_DISCARD_OLDEST = 2;

        public static final int WHEN_EXHAUSTED_ABORT = 3;

        public static final int WHEN_EXHAUSTED_RUN = 4;

        /**
         * Getter of the property <tt>doThreading</tt>
         * @return  Returns the doThreading.
         * @uml.property  name="doThreading"
         */
        public boolean isDoThreading()
        {
            return doThreading;
        }

        /**
         * Setter of the property <tt>doThreading</tt>
         * @param doThreading  The doThreading to set.
         * @uml.property  name="doThreading"
         */
        public void setDoThreading(boolean doThreading)
        {
            this.doThreading = doThreading;
        }

        /**
         * Getter of the property <tt>maxBufferSize</tt>
         * @return  Returns the maxBufferSize.
         * @uml.property  name="maxBufferSize"
         */
        public int getMaxBufferSize()
        {
            return maxBufferSize;
        }

        /**
         * Setter of the property <tt>maxBufferSize</tt>
         * @param maxBufferSize  The maxBufferSize to set.
         * @uml.property  name="maxBufferSize"
         */
        public void setMaxBufferSize(int maxBufferSize)
        {
            this.maxBufferSize = maxBufferSize;
        }

        /**
         * Getter of the property <tt>maxThreadsActive</tt>
         * @return  Returns the maxThreadsActive.
         * @uml.property  name="maxThreadsActive"
         */
        public int getMaxThreadsActive()
        {
            return maxThreadsActive;
        }

        /**
         * Setter of the property <tt>maxThreadsActive</tt>
         * @param maxThreadsActive  The maxThreadsActive to set.
         * @uml.property  name="maxThreadsActive"
         */
        public void setMaxThreadsActive(int maxThreadsActive)
        {
            this.maxThreadsActive = maxThreadsActive;
        }

        /**
         * Getter of the property <tt>maxThreadsIdle</tt>
         * @return  Returns the maxThreadsIdle.
         * @uml.property  name="maxThreadsIdle"
         */
        public int getMaxThreadsIdle()
        {
            return maxThreadsIdle;
        }

        /**
         * Setter of the property <tt>maxThreadsIdle</tt>
         * @param maxThreadsIdle  The maxThreadsIdle to set.
         * @uml.property  name="maxThreadsIdle"
         */
        public void setMaxThreadsIdle(int maxThreadsIdle)
        {
            this.maxThreadsIdle = maxThreadsIdle;
        }

        /**
         * Getter of the property <tt>poolExhaustedAction</tt>
         * @return  Returns the poolExhaustedAction.
         * @uml.property  name="poolExhaustedAction"
         */
        public int getPoolExhaustedAction()
        {
            return poolExhaustedAction;
        }

        /**
         * Setter of the property <tt>poolExhaustedAction</tt>
         * @param poolExhaustedAction  The poolExhaustedAction to set.
         * @uml.property  name="poolExhaustedAction"
         */
        public void setPoolExhaustedAction(int poolExhaustedAction)
        {
            this.poolExhaustedAction = poolExhaustedAction;
        }

        /**
         * Turns the stored code into its name; for example, 2 gives "DISCARD_OLDEST".
         */
        public String getPoolExhaustedActionAsString()
        {
            switch (getPoolExhaustedAction())
            {
                case ThreadingProfile.WHEN_EXHAUSTED_ABORT:
                    return "ABORT";
                case ThreadingProfile.WHEN_EXHAUSTED_DISCARD:
                    return "DISCARD";
                case ThreadingProfile.WHEN_EXHAUSTED_DISCARD_OLDEST:
                    return "DISCARD_OLDEST";
                case ThreadingProfile.WHEN_EXHAUSTED_RUN:
                    return "RUN";
                case ThreadingProfile.WHEN_EXHAUSTED_WAIT:
                    return "WAIT";
                default:
                    // AssertionError is an Error, so a catch of Exception around this call will
                    // not stop it. An out-of-range code passed to the setter only surfaces here,
                    // not when it is set.
                    throw new AssertionError("Unrecognized pool exhausted action code: " + this.poolExhaustedAction);
            }
        }

        /**
         * Getter of the property <tt>threadTTL</tt>
         * @return  Returns the threadTTL.
         * @uml.property  name="threadTTL"
         */
        public long getThreadTTL()
        {
            return threadTTL;
        }

        /**
         * Setter of the property <tt>threadTTL</tt>
         * @param threadTTL  The threadTTL to set.
         * @uml.property  name="threadTTL"
         */
        public void setThreadTTL(long threadTTL)
        {
            this.threadTTL = threadTTL;
        }

        /**
         * Getter of the property <tt>threadWaitTimeout</tt>
         * @return  Returns the threadWaitTimeout.
         * @uml.property  name="threadWaitTimeout"
         */
        public long getThreadWaitTimeout()
        {
            return threadWaitTimeout;
        }

        /**
         * Setter of the property <tt>threadWaitTimeout</tt>
         * @param threadWaitTimeout  The threadWaitTimeout to set.
         * @uml.property  name="threadWaitTimeout"
         */
        public void setThreadWaitTimeout(long threadWaitTimeout)
        {
            this.threadWaitTimeout = threadWaitTimeout;
        }
    }
}
