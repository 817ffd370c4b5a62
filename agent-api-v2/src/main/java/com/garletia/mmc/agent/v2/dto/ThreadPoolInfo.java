package com.garletia.mmc.agent.v2.dto;

import java.io.Serializable;

/**
 * Container object for thread pool information.
 */
public class ThreadPoolInfo implements Serializable {
	
    /**
     * Kept fixed so that serialized instances stay readable across builds. This covers the nested
     * ThreadingProfile, which has its own id.
     */
    private static final long serialVersionUID = 1L;
	
        /**
	 * The type of thread pool.
	 */
	public static enum Type {
		SYSTEM("system"),
		SERVICE("service"),
		RECEIVER("receiver"),
		DISPATCHER("dispatcher"),
		REQUESTER("requester");
		
		private String description;
		Type(String description) {
			this.description = description;
		}
		
                @Override
		public String toString() {
			return description;
		}
	}
	
	/**
	 * Threading profile for the thread pool.
	 */
	private ThreadingProfile threadingProfile;
        
	private String name;
	/**
	 * No relation between corePoolSize and poolSize is enforced. Each is stored as given.
	 */
	private int corePoolSize;
	private int poolSize;
	private int currentQueueSize;
	private int activeTasksCount;

	public int getActiveTasksCount() {
		return activeTasksCount;
	}

	public void setActiveTasksCount(int activeTasksCount) {
		this.activeTasksCount = activeTasksCount;
	}

	public int getCurrentQueueSize() {
		return currentQueueSize;
	}

	public void setCurrentQueueSize(int currentQueueSize) {
		this.currentQueueSize = currentQueueSize;
	}

	public ThreadingProfile getThreadingProfile()
	{
		return threadingProfile;
	}
	
	public void setThreadingProfile(ThreadingProfile profile)
	{
		this.threadingProfile = profile;
	}

	public int getPoolSize()
	{
		return poolSize;
	}

	/**
	 * The parameter is called maximumPoolSize, but the value is stored and returned as poolSize.
	 */
	public void setPoolSize(int maximumPoolSize)
	{
		this.poolSize = maximumPoolSize;
	}

	/**
	 * The core thread pool size.
	 */
	public void setCorePoolSize(int corePoolSize) {
		this.corePoolSize = corePoolSize;
	}

	/**
	 * The core thread pool size.
	 */
        public int getCorePoolSize() {
                return corePoolSize;
        }
        
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Derived from the name and checked in this order. A name ending in .dispatcher, .receiver or
	 * .requester maps to that type. Exactly MuleServer maps to SYSTEM, and anything else to
	 * SERVICE. E.g. "orders.receiver" gives RECEIVER and "orders" gives SERVICE. Matching is
	 * case-sensitive. The name must be set first, since a null name throws NullPointerException.
	 */
	public Type getType() {
		if (name.endsWith(".dispatcher")) return Type.DISPATCHER;
		if (name.endsWith(".receiver")) return Type.RECEIVER;
		if (name.endsWith(".requester")) return Type.REQUESTER;
		if (name.equals("MuleServer")) return Type.SYSTEM;
                
		return Type.SERVICE;
	}
    
    /**
     * Plain holder for profile values. The setters do no range checks, so e.g. a negative
     * maxBufferSize is stored as given.
     */
    public static class ThreadingProfile implements Serializable {
        private static final long serialVersionUID = 1L;
        
        /**
         * Blocks the caller until processing resources are available.
         */
        public static final int WHEN_EXHAUSTED_WAIT = 0;
        
        /**
         * Drops the new request.
         */
        public static final int WHEN_EXHAUSTED_DISCARD = 1;
        
        /**
         * Discards the oldest request and tries to put the new job
         * in the queue again.
         */
        public static final int WHEN_EXHAUSTED_DISCARD_OLDEST = 2;
        
        /**
         * Throws RejectedExecutionException
         */
        public static final int WHEN_EXHAUSTED_ABORT = 3;
        
        /**
         * Executes the task in caller's thread
         */
        public static final int WHEN_EXHAUSTED_RUN = 4;
        
        /**
         * The maximum number of threads/connections allowed for processing client requests.
         */
        private int maxThreadsActive;
        
        /**
         * The maximum number of idle threads/connections to maintain in reserve for processing.
         */
        private int maxThreadsIdle;
        
        /**
         * The maximum time in milliseconds to keep threads alive in the pool.
         */
        private long threadTTL;
        
        /**
         * The maximum time in milliseconds to wait for a given thread to complete processing a job.
         */
        private long threadWaitTimeout;
        
        /**
         * This specifies the behavior for the handler when the thread pool is exhausted.
         */
        private int poolExhaustedAction;
        
        /**
         * The size of the queue for this this profile in a BlockingQueue.
         */
        private int maxBufferSize;
        
        /**
         * Indicates whether Mule processing needs to happen in a new thread.
         */
        private boolean doThreading;

        public boolean isDoThreading()
        {
            return doThreading;
        }

        public void setDoThreading(boolean doThreading)
        {
            this.doThreading = doThreading;
        }

        public int getMaxBufferSize()
        {
            return maxBufferSize;
        }

        public void setMaxBufferSize(int maxBufferSize)
        {
            this.maxBufferSize = maxBufferSize;
        }

        /**
         * The maximum number of threads/connections allowed for processing client requests.
         */
        public int getMaxThreadsActive()
        {
            return maxThreadsActive;
        }

        /**
         * The maximum number of threads/connections allowed for processing client requests.
         */
        public void setMaxThreadsActive(int maxThreadsActive)
        {
            this.maxThreadsActive = maxThreadsActive;
        }

        /**
         * The maximum number of idle threads/connections to maintain in reserve for processing.
         */
        public int getMaxThreadsIdle()
        {
            return maxThreadsIdle;
        }

        /**
         * The maximum number of idle threads/connections to maintain in reserve for processing.
         */
        public void setMaxThreadsIdle(int maxThreadsIdle)
        {
            this.maxThreadsIdle = maxThreadsIdle;
        }

        /**
         * This specifies the behavior for the handler when the thread pool is exhausted.
         * @see #WHEN_EXHAUSTED_ABORT
         * @see #WHEN_EXHAUSTED_DISCARD
         * @see #WHEN_EXHAUSTED_DISCARD_OLDEST
         * @see #WHEN_EXHAUSTED_RUN
         * @see #WHEN_EXHAUSTED_WAIT
         */
        public int getPoolExhaustedAction()
        {
            return poolExhaustedAction;
        }

        /**
         * This specifies the behavior for the handler when the thread pool is exhausted.
         * @see #WHEN_EXHAUSTED_ABORT
         * @see #WHEN_EXHAUSTED_DISCARD
         * @see #WHEN_EXHAUSTED_DISCARD_OLDEST
         * @see #WHEN_EXHAUSTED_RUN
         * @see #WHEN_EXHAUSTED_WAIT
         */
        public void setPoolExhaustedAction(int rejectedExecutionAction)
        {
            // The value is not checked against the WHEN_EXHAUSTED_ codes. An unknown code shows up
            // only when getPoolExhaustedActionAsString throws.
            this.poolExhaustedAction = rejectedExecutionAction;
        }

        /**
         * This specifies the behavior for the handler when the thread pool is exhausted. The value will be one of
         * ThreadingProfile.WHEN_EXHAUSTED_ABORT,
         * ThreadingProfile.WHEN_EXHAUSTED_DISCARD,
         * ThreadingProfile.WHEN_EXHAUSTED_DISCARD_OLDEST,
         * ThreadingProfile.WHEN_EXHAUSTED_RUN,
         * ThreadingProfile.WHEN_EXHAUSTED_WAIT
         */
        public String getPoolExhaustedActionAsString() 
        {
            // Accepts only the codes 0 to 4. Any other value throws AssertionError rather than
            // falling back to a default. A profile whose action was never set reports WAIT,
            // because the field defaults to 0.
            switch (getPoolExhaustedAction()) {
                case (ThreadingProfile.WHEN_EXHAUSTED_ABORT       ): return "ABORT";
                case (ThreadingProfile.WHEN_EXHAUSTED_DISCARD     ): return "DISCARD";
                case (ThreadingProfile.WHEN_EXHAUSTED_DISCARD_OLDEST): return "DISCARD_OLDEST";
                case (ThreadingProfile.WHEN_EXHAUSTED_RUN          ): return "RUN";
                case (ThreadingProfile.WHEN_EXHAUSTED_WAIT         ): return "WAIT";
                default : throw new AssertionError  ( "Unrecognized pool exhausted action code: " + poolExhaustedAction);
            }
        }

        /**
         * The maximum time in milliseconds to keep threads alive in the pool.
         */
        public long getThreadTTL()
        {
            return threadTTL;
        }

        /**
         * The maximum time in milliseconds to keep threads alive in the pool.
         */
        public void setThreadTTL(long threadTTL)
        {
            this.threadTTL = threadTTL;
        }

        /**
         * The maximum time in milliseconds to wait for a given thread to complete processing a job.
         */
        public long getThreadWaitTimeout()
        {
            return threadWaitTimeout;
        }

        /**
         * The maximum time in milliseconds to wait for a given thread to complete processing a job.
         */
        public void setThreadWaitTimeout(long threadWaitTimeout)
        {
            this.threadWaitTimeout = threadWaitTimeout;
        }        
    }
}
