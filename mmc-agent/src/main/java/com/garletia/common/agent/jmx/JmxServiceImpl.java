/*
 * Browses this JVM's MBeans: sorted domains, the names in one domain, and an MBean's readable
 * attributes as strings. It also runs collectors, each sampling one numeric attribute on a
 * schedule into the StatsDataStore under the collector's id. Collectors are held by id in a map.
 * The set, delete and replace methods are synchronized, so a replaced collector is cancelled
 * before its successor is scheduled. destroy stops the single scheduling thread, and with it every
 * collector.
 */
package com.garletia.common.agent.jmx;

import com.garletia.common.agent.stats.model.StatsDataStore;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Browses the MBeans of this JVM, and collects numeric attributes into the
 * statistics, each under the id of its collector (its value, or its increase
 * since the previous sample when the collector tracks the delta).
 */
public class JmxServiceImpl implements JmxService, DisposableBean {

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * A collector reads this field each time it runs, so a server set later also applies to
     * collectors already scheduled.
     */
    private MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();

    private StatsDataStore statsDataStore;

    /**
     * Maps collector id to its scheduled task, which is how a collector is found again to cancel
     * or replace it.
     */
    private final Map<String, ScheduledFuture<?>> collectors = new ConcurrentHashMap<String, ScheduledFuture<?>>();

    /**
     * All collectors share this one thread and run one at a time, so a slow attribute read delays
     * the others. The thread is a daemon so it never keeps the JVM alive.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "jmx.collectors");
            t.setDaemon(true);
            return t;
        }
    });

    public void setMBeanServer(MBeanServer mBeanServer) {
        this.mBeanServer = mBeanServer;
    }

    public void setStatsDataStore(StatsDataStore statsDataStore) {
        this.statsDataStore = statsDataStore;
    }

    @Override
    public List<String> getDomains() {
        List<String> domains = new ArrayList<String>(Arrays.asList(mBeanServer.getDomains()));
        // Domains come back sorted alphabetically, in a list the caller may change.
        java.util.Collections.sort(domains);
        return domains;
    }

    @Override
    public Set<ObjectName> getMBeansForDomain(String domain) throws MalformedObjectNameException {
        // The pattern domain:* with no query matches every MBean in that domain. A domain string
        // that does not form a valid pattern throws MalformedObjectNameException.
        return mBeanServer.queryNames(new ObjectName(domain + ":*"), null);
    }

    /**
     * The readable attributes of the MBean, as strings (those that cannot be read are left out).
     */
    @Override
    public Map<String, String> getAttributes(String objectName)
        throws IntrospectionException, InstanceNotFoundException, MalformedObjectNameException, ReflectionException {
        ObjectName name = new ObjectName(objectName);
        List<String> readable = new ArrayList<String>();
        for (MBeanAttributeInfo attribute : mBeanServer.getMBeanInfo(name).getAttributes()) {
            if (attribute.isReadable()) {
                readable.add(attribute.getName());
            }
        }
        Map<String, String> values = new LinkedHashMap<String, String>();
        // MBeanServer.getAttributes returns only the attributes it could read, so one that fails
        // is left out instead of failing the whole call.
        AttributeList list = mBeanServer.getAttributes(name, readable.toArray(new String[readable.size()]));
        for (Attribute attribute : list.asList()) {
            // String.valueOf turns a null value into "null", and an array into its default Object
            // text. The LinkedHashMap keeps the order the server returned.
            values.put(attribute.getName(), String.valueOf(attribute.getValue()));
        }
        return values;
    }

    /**
     * Replaces all the collectors.
     */
    @Override
    public synchronized void setJmxCollectors(List<JmxCollectorInfo> infos) {
        // Iterates over a copy of the ids because deleteJmxCollector removes entries from the map.
        for (String id : new ArrayList<String>(collectors.keySet())) {
            deleteJmxCollector(id);
        }
        // A malformed object name in one info throws here. The old collectors are then already
        // removed, and the infos after it are not scheduled.
        for (JmxCollectorInfo info : infos) {
            setJmxCollector(info);
        }
    }

    @Override
    public synchronized void deleteJmxCollector(String id) {
        ScheduledFuture<?> future = collectors.remove(id);
        if (future != null) {
            future.cancel(false);
        }
    }

    @Override
    public synchronized void setJmxCollector(final JmxCollectorInfo info) {
        // Cancels any collector with the same id first, so an id never has two tasks sampling at
        // once.
        deleteJmxCollector(info.getId());
        final ObjectName name;
        try {
            name = new ObjectName(info.getObjectName());
        } catch (MalformedObjectNameException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        // The period has a floor of one second: 200 becomes 1000, while 5000 stays 5000; zero or
        // negative periods also become 1000.
        long period = Math.max(1000L, info.getPeriod());
        // The first sample runs at once. Each later one starts period ms after the previous run
        // finishes.
        collectors.put(info.getId(), executor.scheduleWithFixedDelay(new Runnable() {
            // Each scheduled task has its own previous value, so a replaced delta collector stores
            // nothing on its first sample.
            private Long previous;

            @Override
            public void run() {
                try {
                    Object value = mBeanServer.getAttribute(name, info.getAttribute());
                    // A non-numeric value, or a missing store, skips the sample without updating
                    // previous.
                    if (!(value instanceof Number) || statsDataStore == null) {
                        return;
                    }
                    long current = ((Number) value).longValue();
                    if (!info.isTrackDelta()) {
                        statsDataStore.addValue(info.getId(), System.currentTimeMillis(), current);
                    } else if (previous != null) {
                        // Example: previous 120 and current 150 store 30; a drop from 150 to 100
                        // stores -50.
                        statsDataStore.addValue(info.getId(), System.currentTimeMillis(), current - previous);
                    }
                    previous = current;
                } catch (Exception e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("Cannot read %s of %s", info.getAttribute(), name), e);
                    }
                }
            }
        }, 0L, period, TimeUnit.MILLISECONDS));
    }

    @Override
    public void destroy() {
        // shutdownNow interrupts a running sample and drops the pending ones; the collectors map
        // keeps its entries.
        executor.shutdownNow();
    }
}
