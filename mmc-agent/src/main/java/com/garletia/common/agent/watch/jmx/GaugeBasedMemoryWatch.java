/*
 * Watches the used size of JVM memory pools with GaugeMonitor instances whose high threshold is a
 * percentage of each pool's maximum. initialise picks the pools named by the SLA property
 * "memory.pool", registers a monitor for each through the parent's addObserved, and only then
 * calls super.initialise, which starts those monitors. Notification handling and breach reporting
 * are left to MonitorMbeanWatch.
 */
package com.garletia.common.agent.watch.jmx;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.monitor.GaugeMonitor;

public class GaugeBasedMemoryWatch extends MonitorMbeanWatch {

    /**
     * A dotted path into the composite Usage attribute, given to every monitor as its observed
     * attribute.
     */
    private static final String USAGE_ATTRIBUTE = "Usage.used";

    private final long granularityPeriod;

    /**
     * In milliseconds, the unit of GaugeMonitor.setGranularityPeriod.
     */
    private static final long DEFAULT_GRANULARITY_PERIOD = 1000;


    public GaugeBasedMemoryWatch() {
        this(DEFAULT_GRANULARITY_PERIOD);
    }

    public GaugeBasedMemoryWatch(final long granularityPeriod) {
        super(USAGE_ATTRIBUTE);
        this.granularityPeriod = granularityPeriod;
    }

    @Override
    public void initialise() throws Exception {
        final String poolName = getSLA().getProperties().get("memory.pool");
        for (final MemoryPoolMXBean memoryPool : ManagementFactory.getMemoryPoolMXBeans()) {
            // A null property or "any" selects every pool; otherwise the pool name must match
            // exactly, case included.
            if (poolName == null || "any".equals(poolName) || memoryPool.getName().equals(poolName)) {
                checkPool(memoryPool);
            }
        }
        // This must come after the loop, because the parent starts only the monitors already
        // added.
        super.initialise();
    }

    private void checkPool(final MemoryPoolMXBean memoryPool) throws MalformedObjectNameException {
        final long max = memoryPool.getUsage().getMax();
        // The SLA threshold must be a Long percentage; e.g. max 1,000,000 and threshold 80 give
        // 800,000. A pool with an undefined max of -1 gives -0.8, which truncates to 0.
        final long highThreshold = Double.valueOf(max * (((Long) getSLA().getThreshold()).longValue() / 100.0))
            .longValue();
        if (getLogger().isDebugEnabled()) {
            getLogger()
                .debug(String.format("Setting a memory alert for %s. Max: %d High threshold: %d",
                                     memoryPool.getName(), max, highThreshold));
        }
        addObserved(getMemoryPoolName(memoryPool), getMonitor(highThreshold, granularityPeriod));
    }

    

    protected ObjectName getMemoryPoolName(final MemoryPoolMXBean memoryPool)
        throws MalformedObjectNameException, NullPointerException {
        return new ObjectName("java.lang:type=MemoryPool,name=" + memoryPool.getName());
    }

    protected GaugeMonitor getMonitor(final long highValue, final long granularityPeriod) {
        final GaugeMonitor monitor = new GaugeMonitor();
        // The low threshold is 0 and only high notifications are enabled, so only crossings of the
        // high value are reported.
        monitor.setThresholds(highValue, 0L);
        monitor.setNotifyHigh(true);
        
        monitor.setGranularityPeriod(granularityPeriod);
        return monitor;
    }

}
