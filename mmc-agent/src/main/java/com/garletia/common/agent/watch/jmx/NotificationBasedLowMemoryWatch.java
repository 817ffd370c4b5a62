/*
 * Raises low-memory alerts from the JVM's memory pool usage thresholds and the MemoryMXBean's
 * threshold-exceeded notifications. initialise first subscribes an anonymous listener, then sets a
 * usage threshold on each selected pool as a percentage of its max and creates a
 * DefaultThresholdManager for each pool name. The listener blocks on the initialized flag until
 * that setup has finished, then either reports a high breach or clears through the pool's manager.
 * dispose removes the listener and sets the threshold of each selected pool back to 0.
 */
package com.garletia.common.agent.watch.jmx;

import com.garletia.common.agent.sla.DefaultThresholdManager;
import com.garletia.common.agent.sla.ThresholdEventType;
import com.garletia.common.agent.sla.ThresholdManager;
import com.garletia.common.agent.sla.ThresholdSLA;
import com.garletia.common.agent.watch.AbstractThresholdWatch;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

public class NotificationBasedLowMemoryWatch extends AbstractThresholdWatch<ThresholdSLA> {

    /**
     * Filled by initialise and read from the notification thread, keyed by pool name.
     */
    protected final Map<String, ThresholdManager> thresholdManagers = new HashMap<String, ThresholdManager>();

    /**
     * Kept so dispose can remove the same instance; it stays null if initialise did not reach its
     * creation.
     */
    protected NotificationListener listener;

    /**
     * Set to true in the finally block even when setup fails, and also used as the lock for wait
     * and notifyAll.
     */
    protected AtomicBoolean initialized = new AtomicBoolean();

    @Override
    public void initialise() throws Exception {
        super.initialise();
        listener = new NotificationListener() {

            @Override
            public void handleNotification(final Notification notification, final Object handback) {
                // Wait until the pools and threshold managers have been set up
                if (!initialized.get()) {
                    // The flag is checked again under the lock, so a notifyAll from the finally
                    // block cannot fall between the check and the wait; an interrupt ends the wait
                    // early and processing continues.
                    synchronized (initialized) {
                        if (!initialized.get()) {
                            try {
                                initialized.wait();
                            } catch (final InterruptedException e) {
                            }
                        }
                    }
                }

                if (!MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED.equals(notification.getType())) {
                    return;
                }
                final Object data = notification.getUserData();

                final MemoryNotificationInfo info = MemoryNotificationInfo.from((CompositeData) data);
                // The threshold is recomputed from the SLA percentage and the max reported in the
                // notification; e.g. 80 and max 1000 give 800, so used 850 is a high breach while
                // used 700 clears.
                final long threshold = (long) (((Number) getSLA().getThreshold()).doubleValue() / 100.0 * new Long(
                    info.getUsage().getMax()).doubleValue());
                // Looked up by the pool name carried in the notification, which matches the keys
                // put in during setup.
                final ThresholdManager thresholdManager = thresholdManagers.get(info.getPoolName());

                if (info.getUsage().getUsed() > threshold) {
                    thresholdManager.breached(info.getPoolName(), info.getUsage().getUsed(),
                                              ThresholdEventType.SLA_BREACHED_HIGH, getSLA(), getAlertType());
                } else {
                    thresholdManager.clear();
                }
            }
        };
        final NotificationEmitter emitter = (NotificationEmitter) ManagementFactory.getMemoryMXBean();
        // The listener is added before any threshold is set, so a crossing during setup is still
        // delivered and waits for the managers to exist.
        emitter.addNotificationListener(listener, new NotificationFilter() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isNotificationEnabled(final Notification notification) {
                return MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED.equals(notification.getType());
            }
        }, null);

        try {
            final String poolName = getSLA().getProperties().get("memory.pool");
            final List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
            for (final MemoryPoolMXBean pool : pools) {
                if (!isMonitorablePool(poolName, pool)) {
                    continue;
                }
                final long max = pool.getUsage().getMax();
                // longValue truncates a fractional percentage, e.g. 80.5 becomes 80; an undefined
                // max of -1 gives -0.8, which truncates to 0.
                final long threshold = (long) (max * (((Number) getSLA().getThreshold()).longValue() / 100.0));
                if (getLogger().isDebugEnabled()) {
                    getLogger()
                        .debug(String.format("Setting a low-memory alert for %s. Max: %d Threshold: %d",
                                             pool.getName(), max, threshold));
                }
                // A threshold of 0 disables usage-threshold checking for the pool.
                pool.setUsageThreshold(threshold);
                thresholdManagers
                    .put(pool.getName(), new DefaultThresholdManager(getAlertHandler()));
            }
        } catch (final Exception e) {
            // On failure the listener is removed and the exception rethrown; the finally block
            // still releases any waiting notification thread.
            emitter.removeNotificationListener(listener);
            throw e;
        } finally {
            initialized.set(true);
            synchronized (initialized) {
                initialized.notifyAll();
            }
        }
    }

    /**
     * A pool qualifies only if it supports usage thresholds; a null name selects no pool, "any" in
     * any case selects all, and otherwise the name must match exactly.
     */
    private boolean isMonitorablePool(final String poolName, final MemoryPoolMXBean pool) {
        if (! pool.isUsageThresholdSupported()) {
            return false;
        }
        if (poolName == null) {
            return false;
        }
        if ("any".equals(poolName.toLowerCase())) {
            return true;
        }
        if (pool.getName().equals(poolName)) {
            return true;
        }
        return false;
    }

    @Override
    public void dispose() {
        super.dispose();
        // Nothing was registered if initialise never created the listener.
        if (listener == null) {
            return;
        }
        try {
            final NotificationEmitter emitter = (NotificationEmitter) ManagementFactory.getMemoryMXBean();
            // A listener that is already gone is ignored.
            emitter.removeNotificationListener(listener);
        } catch (final ListenerNotFoundException e) {
        }
        final String poolName = getSLA().getProperties().get("memory.pool");
        final List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
        for (final MemoryPoolMXBean pool : pools) {
            if (!isMonitorablePool(poolName, pool)) {
                continue;
            }
            // Zero turns off usage-threshold checking on each pool this watch would have selected.
            pool.setUsageThreshold(0);
        }
    }
}
