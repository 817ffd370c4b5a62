/*
 * Drives one periodic watch. start creates a single-thread scheduled executor on a daemon thread
 * named after the watch and runs check every getPeriodMs milliseconds; stop shuts it down. start
 * and stop can be repeated in turn, because all three state methods synchronize on the scheduler.
 */
package com.garletia.common.agent.watch;

import com.garletia.common.agent.sla.SLA;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the check of a periodic watch every period, on a thread of its own.
 */
public class PeriodicWatchScheduler {

    protected final Log logger = LogFactory.getLog(getClass());

    private final PeriodicWatch<? extends SLA> watch;

    private ScheduledExecutorService executor;

    public PeriodicWatchScheduler(PeriodicWatch<? extends SLA> watch) {
        this.watch = watch;
    }

    public PeriodicWatch<? extends SLA> getWatch() {
        return watch;
    }

    public synchronized void start() {
        // A second start while already running is ignored.
        if (executor != null) {
            return;
        }
        final String threadName = getThreadName();
        executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, threadName);
                // Daemon, so a running watch does not keep the JVM alive.
                t.setDaemon(true);
                return t;
            }
        });
        // scheduleWithFixedDelay rejects a delay of zero or less, so a non-positive period becomes
        // 1 ms.
        long period = Math.max(1L, watch.getPeriodMs());
        // With a fixed delay, each check starts one period after the previous one ends, so slow
        // checks never overlap; the first check runs after one period.
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    check();
                } catch (Exception e) {
                    if (logger.isWarnEnabled()) {
                        logger.warn(String.format("Check of <%s> failed", watch.getName()), e);
                    }
                }
            }
        }, period, period, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (executor != null) {
            // shutdownNow interrupts any check in progress.
            executor.shutdownNow();
            executor = null;
        }
    }

    public synchronized boolean isStarted() {
        return executor != null;
    }

    /**
     * One check of the watch.
     */
    protected void check() {
        watch.checkValue();
    }

    protected String getThreadName() {
        return "watch." + watch.getName();
    }
}
