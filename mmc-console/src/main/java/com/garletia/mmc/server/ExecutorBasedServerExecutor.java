/*
 * Runs a per-server callback concurrently for a set of server ids and blocks until every task has
 * finished. Each call to execute wraps the callback once per id in a task, submits it to a fresh
 * completion service over the shared executor, then takes one result per id. Exceptions from the
 * callback are logged at warn level inside the task, so one failing server does not stop the
 * others. destroy shuts the executor down only when it is an ExecutorService.
 */
package com.garletia.mmc.server;

import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PreDestroy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExecutorBasedServerExecutor implements ServerExecutor {

    protected static final Log LOGGER = LogFactory.getLog("com.garletia.console.server");

    private final Executor executor;

    public ExecutorBasedServerExecutor() {
        this(defaultExecutor());
    }

    public ExecutorBasedServerExecutor(Executor executor) {
        this.executor = executor;
    }

    private static Executor defaultExecutor() {
        // Pool size is max(cores * 4, 10): with 2 cores it is max(8, 10) = 10 threads, and with 8
        // cores it is 32. The threads are daemons, so they do not keep the JVM alive.
        return Executors.newFixedThreadPool(Math.max(Runtime.getRuntime().availableProcessors() * 4, 10), new ThreadFactory() {

            private AtomicLong threadCount = new AtomicLong(0);
            private final ThreadGroup threadGroup = new ThreadGroup(Thread.currentThread().getThreadGroup(), "pool-heartbeat");

            @Override
            public Thread newThread(java.lang.Runnable runnable) {
                String threadName = "heartbeat-worker-" + threadCount.getAndIncrement();
                Thread thread = new Thread(threadGroup, runnable, threadName);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Overridable hook; execute calls it once per invocation, so each call gets its own completion
     * service and never takes results belonging to another call.
     */
    protected CompletionService<Void> createCompletionService(final Executor executor) {
        return new ExecutorCompletionService<Void>(executor);
    }

    /**
     * Takes exactly size results, so size must equal the number of tasks submitted or take blocks
     * forever. On interrupt it restores the flag and returns without waiting for the remaining
     * tasks.
     */
    protected final void waitForCompletion(final CompletionService<?> completionService, final int size) {
        try {
            for (int i = 0; i < size; i++) {
                completionService.take().get();
            }
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * synchronized, so concurrent calls on one instance run one after another. An empty set
     * submits nothing and returns at once.
     */
    @Override
    public final synchronized void execute(final Set<String> serverIds, final Runnable block) {
        CompletionService<?> completionService = createCompletionService(executor);
        for (String serverId : serverIds) {
            final String rServerId = serverId;

            // The null result gives a Future whose value is null; only completion matters here.
            completionService.submit(new java.lang.Runnable() {
                @Override
                public void run() {
                    try {
                        block.run(rServerId);
                    } catch (Exception e) {
                        if (LOGGER.isWarnEnabled()) {
                            LOGGER.warn("Exception while executing <" + block + "> on <" + rServerId + ">", e);
                        }
                    }
                }
            }, null);
        }
        waitForCompletion(completionService, serverIds.size());
    }

    @PreDestroy
    public final void destroy() throws Exception {
        // A caller-supplied executor that is not an ExecutorService is left running. shutdownNow
        // interrupts tasks in progress.
        if (executor instanceof ExecutorService) {
            ExecutorService.class.cast(executor).shutdownNow();
        }
    }

}
