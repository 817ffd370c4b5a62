/*
 * Base for scheduled statistics samplers. afterPropertiesSet starts one daemon thread that calls
 * the subclass's collect every periodMs, and collect passes each reading to one of the build
 * methods, which store it. The delta and per-second builds keep the last time and value per name,
 * so they can compare the next sample. The store must be set before the first run, or each collect
 * fails and is logged as a warning. destroy stops the thread.
 */
package com.garletia.common.agent.stats.collectors;

import com.garletia.common.agent.stats.model.StatsDataStore;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Samples statistics every period into the {@link StatsDataStore}. A statistic is
 * stored as its value ({@link #buildAbsoluteStats}), as its increase since the
 * previous sample ({@link #buildDeltaStats}), or as that increase per second
 * ({@link #buildPerSecondStats}); the last two start at the second sample.
 */
public abstract class BaseStatsCollectorBean implements InitializingBean, DisposableBean {

    protected final Log logger = LogFactory.getLog(getClass());

    private StatsDataStore statsDataStore;

    /**
     * Sampling period in milliseconds, one minute unless set.
     */
    private long periodMs = 60000L;

    private ScheduledExecutorService executor;

    /**
     * Maps a statistic name to {sample time in ms, value} of its last sample.
     */
    private final Map<String, long[]> previous = new HashMap<String, long[]>();

    public void setStatsDataStore(StatsDataStore statsDataStore) {
        this.statsDataStore = statsDataStore;
    }

    public StatsDataStore getStatsDataStore() {
        return statsDataStore;
    }

    public void setPeriodMs(long periodMs) {
        this.periodMs = periodMs;
    }

    /**
     * Reads the statistics once, through the build methods.
     */
    protected abstract void collect() throws Exception;

    @Override
    public void afterPropertiesSet() throws Exception {
        executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stats." + getClass().getSimpleName());
                t.setDaemon(true);
                return t;
            }
        });
        // A failed collect is caught and logged, so the fixed-delay schedule keeps running. The
        // first call comes one full period after start.
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    collect();
                } catch (Exception e) {
                    if (logger.isWarnEnabled()) {
                        logger.warn("Failed to collect statistics", e);
                    }
                }
            }
        }, periodMs, periodMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void destroy() throws Exception {
        // The executor is null when afterPropertiesSet never ran.
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    protected void buildAbsoluteStats(String name, long value) {
        statsDataStore.addValue(name, System.currentTimeMillis(), value);
    }

    protected void buildDeltaStats(String name, long value) {
        long now = System.currentTimeMillis();
        // The first sample of a name is only recorded. Afterwards, a counter going from 100 to 130
        // stores 30, and one falling from 100 to 40 stores 40.
        long[] last = swap(name, now, value);
        if (last != null) {
            // a counter lower than before was reset: all of it is new
            statsDataStore.addValue(name, now, value >= last[1] ? value - last[1] : value);
        }
    }

    protected void buildPerSecondStats(String name, long value) {
        long now = System.currentTimeMillis();
        long[] last = swap(name, now, value);
        // Example: a last sample of 500 at 10000 ms and 800 now at 70000 ms give 300 * 1000 /
        // 60000 = 5 per second, truncated to a whole number. The time guard avoids dividing by
        // zero when two samples fall in the same millisecond.
        if (last != null && now > last[0]) {
            long delta = value >= last[1] ? value - last[1] : value;
            statsDataStore.addValue(name, now, delta * 1000L / (now - last[0]));
        }
    }

    /**
     * Records the new sample and returns the one it replaced, or null on a name's first sample, in
     * one step under the map's lock.
     */
    private long[] swap(String name, long now, long value) {
        synchronized (previous) {
            return previous.put(name, new long[] {now, value});
        }
    }
}
