/*
 * Keeps the samples of each statistic in memory. Every access locks the stats map, and each list
 * is capped at maxSamples by dropping its oldest entries. At startup the persister's saved map is
 * replayed through the same add path, and at shutdown a copy of everything goes back to it for
 * saving. Readers get copies, so they can use them after the lock is released.
 */
package com.garletia.common.agent.stats.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.data.xy.XYDataItem;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * The collected statistics: for each name, its samples (time in milliseconds, value),
 * oldest first, at most {@code maxSamples} of them. They are loaded by the persister
 * when the store starts and saved when it stops.
 */
public class StatsDataStore implements InitializingBean, DisposableBean {

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Insertion-ordered map from name to samples; it is also the lock object for every read and
     * write.
     */
    private final Map<String, LinkedList<XYDataItem>> stats = new LinkedHashMap<String, LinkedList<XYDataItem>>();

    private FileBasedStatsPersister persister;

    private int maxSamples = 1440;

    public FileBasedStatsPersister getPersister() {
        return persister;
    }

    public void setPersister(FileBasedStatsPersister persister) {
        this.persister = persister;
    }

    public void setMaxSamples(int maxSamples) {
        this.maxSamples = maxSamples;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        if (persister == null) {
            return;
        }
        Map<String, List<XYDataItem>> loaded;
        try {
            loaded = persister.load();
        } catch (RuntimeException e) {
            if (logger.isWarnEnabled()) {
                logger.warn("Ignoring unreadable saved statistics", e);
            }
            return;
        }
        if (loaded != null) {
            synchronized (stats) {
                for (Map.Entry<String, List<XYDataItem>> entry : loaded.entrySet()) {
                    for (XYDataItem item : entry.getValue()) {
                        // Replaying through add applies the current cap, so a file saved with a
                        // larger maxSamples keeps only its newest entries.
                        add(entry.getKey(), item);
                    }
                }
            }
        }
    }

    @Override
    public void destroy() throws Exception {
        if (persister != null) {
            // Saves a copy taken under the lock; an IOException from the persister propagates out
            // of destroy.
            persister.save(getAll());
        }
    }

    public void addValue(String name, long timestamp, long value) {
        synchronized (stats) {
            // Both longs go through XYDataItem's double constructor, so values beyond 2^53 lose
            // precision.
            add(name, new XYDataItem(timestamp, value));
        }
    }

    /**
     * Callers must hold the stats lock.
     */
    private void add(String name, XYDataItem item) {
        LinkedList<XYDataItem> samples = stats.get(name);
        if (samples == null) {
            samples = new LinkedList<XYDataItem>();
            stats.put(name, samples);
        }
        samples.add(item);
        // With maxSamples 1440, the 1441st add removes the oldest sample and leaves 1440.
        while (samples.size() > maxSamples) {
            samples.removeFirst();
        }
    }

    public Set<String> getNames() {
        synchronized (stats) {
            // Sorted copy, so the caller can iterate it without the lock.
            return new TreeSet<String>(stats.keySet());
        }
    }

    /**
     * The samples of a statistic, oldest first (empty when it has none).
     */
    public List<XYDataItem> getSamples(String name) {
        synchronized (stats) {
            List<XYDataItem> samples = stats.get(name);
            return samples == null ? new ArrayList<XYDataItem>() : new ArrayList<XYDataItem>(samples);
        }
    }

    /**
     * The latest value of a statistic, or null when it has none.
     */
    public Long getRecentValue(String name) {
        synchronized (stats) {
            LinkedList<XYDataItem> samples = stats.get(name);
            // Y is stored as a double, so longValue truncates it back to a long.
            return samples == null || samples.isEmpty() ? null : samples.getLast().getY().longValue();
        }
    }

    public Map<String, List<XYDataItem>> getAll() {
        synchronized (stats) {
            // Copying each list gives the persister a snapshot it can write without holding the
            // lock.
            Map<String, List<XYDataItem>> copy = new HashMap<String, List<XYDataItem>>();
            for (Map.Entry<String, LinkedList<XYDataItem>> entry : stats.entrySet()) {
                copy.put(entry.getKey(), new ArrayList<XYDataItem>(entry.getValue()));
            }
            return copy;
        }
    }
}
