/*
 * Maps canned alert type strings to builders that turn a WatchInfo into a live Watch, and runs
 * each watch's lifecycle while leaving storage to subclasses through the abstract do* hooks.
 * createWatch finds the builder and sets the SLA, alert handler, alert type and Spring context on
 * the new watch. It then registers the watch through doRegisterWatch and, for periodic watches,
 * starts a scheduler kept under the watch name. deleteWatch unregisters through doUnregisterWatch
 * and stops that scheduler, and destroy stops every scheduler still held. The JMX attribute
 * builder reads the MBean server when a watch is built, so setMBeanServer must be called before
 * such a watch is created.
 */
package com.garletia.common.agent.alert;

import com.garletia.common.agent.ItemNotFoundException;
import com.garletia.common.agent.sla.AlertHandler;
import com.garletia.common.agent.sla.SLA;
import com.garletia.common.agent.sla.SLAService;
import com.garletia.common.agent.sla.ThresholdSLA;
import com.garletia.common.agent.watch.LogWatch;
import com.garletia.common.agent.watch.PeriodicWatch;
import com.garletia.common.agent.watch.PeriodicWatchScheduler;
import com.garletia.common.agent.watch.StatsWatch;
import com.garletia.common.agent.watch.Watch;
import com.garletia.common.agent.watch.WatchBuilder;
import com.garletia.common.agent.watch.jmx.ComparableAttributeMBeanWatch;
import com.garletia.common.agent.watch.jmx.GaugeBasedMemoryWatch;
import com.garletia.common.agent.watch.jmx.NotificationBasedLowMemoryWatch;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Implementation of {@link SLAService}.
 */
public abstract class AbstractSLAServiceImpl<T extends SLA> implements SLAService<T>, ApplicationContextAware {

    private ApplicationContext applicationContext;
    /**
     * Keyed by canned alert type; registering a second builder under an existing key replaces the
     * first, and an unknown key yields null from getWatchBuilder.
     */
    private final Map<String, WatchBuilder<? extends SLA>> watchBuilderRegistry = new HashMap<String, WatchBuilder<? extends SLA>>();
    private AlertHandler alertHandler;
    /**
     * Holds the scheduler of each periodic watch under the watch's name, the same key deleteWatch
     * and destroy use to find and stop it.
     */
    private Map<String, PeriodicWatchScheduler> periodicWatchSchedulers = new ConcurrentHashMap<String, PeriodicWatchScheduler>();
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    private MBeanServer mBeanServer;

    public AbstractSLAServiceImpl() {
        registerWatchBuilder("canned.alert.type.lowMemory", new WatchBuilder<ThresholdSLA>() {
            @Override
            public Watch<ThresholdSLA> newWatch(WatchInfo<ThresholdSLA> dto) {
                /*
                 * Try to determine whether the low-memory threshold is
                 * supported.
                 */
                List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
                // Set to true as soon as any pool supports a usage threshold; for pools answering
                // no, yes, no the loop stops at the second and the notification-based watch is
                // chosen, while if none do, or there are no pools, the gauge-based watch is built.
                boolean supported = false;
                for (MemoryPoolMXBean pool : pools) {
                    if (pool.isUsageThresholdSupported()) {
                        supported = true;
                        break;
                    }
                }
                /*
                 * Pick the appropriate implementation.
                 */
                Watch<ThresholdSLA> watch;
                if (supported) {
                    watch = new NotificationBasedLowMemoryWatch();
                } else {
                    watch = new GaugeBasedMemoryWatch();
                }
                return watch;
            }
        });
        registerWatchBuilder("JMX_ATTRIBUTE", new WatchBuilder<ThresholdSLA>() {
            @Override
            public Watch<ThresholdSLA> newWatch(WatchInfo<ThresholdSLA> dto) {
                try {
                    // Both values come from the SLA's properties; a malformed object name is
                    // rethrown unchecked, so createWatch fails before anything is registered or
                    // scheduled.
                    ObjectName objectName = new ObjectName(dto.getSLA().getProperties().get("jmx.objectName"));
                    String attribute = dto.getSLA().getProperties().get("jmx.attribute");
                    ComparableAttributeMBeanWatch<ThresholdSLA> watch = new ComparableAttributeMBeanWatch<ThresholdSLA>(dto.getPeriodMs(), objectName, attribute);
                    // The server is read when the watch is built, not when this builder was
                    // registered, so a later setMBeanServer call still takes effect for watches
                    // built afterwards.
                    watch.setMBeanServer(getMBeanServer());
                    return watch;
                } catch (MalformedObjectNameException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        registerWatchBuilder("canned.alert.type.log", new WatchBuilder<SLA>() {
            @Override
            public Watch<SLA> newWatch(WatchInfo<SLA> dto) {
                Map<String, String> properties = dto.getSLA().getProperties();
                // Built with a fixed 1000L constructor argument; the dto's periodMs is not
                // consulted by this builder or by the stats builder.
                LogWatch watch = new LogWatch(1000L);
                watch.setAlertRegex(properties.get("regex"));
                watch.setLogFilesExpression(properties.get("filesExpression"));
                return watch;
            }
        });
        registerWatchBuilder("canned.alert.type.stats", new WatchBuilder<ThresholdSLA>() {
            @Override
            public Watch<ThresholdSLA> newWatch(WatchInfo<ThresholdSLA> dto) {
                Map<String, String> properties = dto.getSLA().getProperties();
                return new StatsWatch(1000L, properties.get("statName"));
            }
        });
    }

    /*
     * Watch parts.
     */
    public <T extends SLA> void registerWatchBuilder(String cannedAlertType, WatchBuilder<T> cannedAlertHandler) {
        // Public, so callers can add new alert types or replace the four built-in builders after
        // construction.
        watchBuilderRegistry.put(cannedAlertType, cannedAlertHandler);
    }

    @SuppressWarnings("unchecked")
    public <T extends SLA> WatchBuilder<T> getWatchBuilder(String cannedAlertType) {
        // The cast is unchecked, so the caller's T is never compared with the SLA type the builder
        // was registered for; a null result means the type is unknown, which createWatch turns
        // into an IllegalArgumentException.
        return (WatchBuilder<T>) watchBuilderRegistry.get(cannedAlertType);
    }

    public AlertHandler getAlertHandler() {
        return alertHandler;
    }

    public void setAlertHandler(AlertHandler policyHandler) {
        this.alertHandler = policyHandler;
    }

    @Override
    public List<WatchInfo<T>> getWatches() {
        // A null list from the subclass is treated as having no watches; otherwise each watch is
        // converted through toDto in the subclass's order.
        List<Watch<T>> watches = doGetWatches();
        if (watches == null) {
            return Collections.emptyList();
        }
        List<WatchInfo<T>> results = new ArrayList<WatchInfo<T>>(watches.size());
        for (Watch<T> watch : watches) {
            WatchInfo<T> dto = toDto(watch);
            results.add(dto);
        }
        return results;
    }

    /**
     * Hook that lets a subclass supply its own scheduler; createWatch calls start on whatever it
     * returns.
     */
    protected PeriodicWatchScheduler createPeriodicWatchScheduler(PeriodicWatch<? extends SLA> watch) {
        return new PeriodicWatchScheduler(watch);
    }

    protected abstract List<Watch<T>> doGetWatches();

    @Override
    public WatchInfo<T> getWatch(String watchId) throws ItemNotFoundException {
        Watch<T> watch = doGetWatch(watchId);
        return toDto(watch);
    }

    protected abstract Watch<T> doGetWatch(String watchId) throws ItemNotFoundException;

    @Override
    public boolean isWatchRegistered(String watchId) {
        return doIsWatchRegistered(watchId);
    }

    protected abstract boolean doIsWatchRegistered(String watchId);

    @Override
    public String saveOrUpdateWatch(WatchInfo<T> dto) {
        String watchId = dto.getId();
        // An existing watch is replaced, not edited: the old one is unregistered and its scheduler
        // stopped, then a fresh watch is built, and the id returned is the new watch's name rather
        // than dto.getId().
        if (dto.getId() != null && isWatchRegistered(watchId)) {
            deleteWatch(watchId);
        }
        return createWatch(dto);
    }

    @Override
    public String createWatch(WatchInfo<T> dto) {
        String cannedAlertType = dto.getCannedAlertType();
        WatchBuilder<T>
        watchBuilder = getWatchBuilder(cannedAlertType);
        if (watchBuilder == null) {
            throw new IllegalArgumentException
            (String.format("No %s for <%s>", WatchBuilder.class.getSimpleName(), cannedAlertType));
        }
        Watch<T> watch = watchBuilder.newWatch(dto);
        // Common settings are applied after the builder's own choices and before registration, so
        // the watch is fully configured by the time doRegisterWatch runs.
        watch.setSLA(dto.getSLA());
        watch.setAlertHandler(getAlertHandler());
        watch.setAlertType(cannedAlertType);
        if (watch instanceof ApplicationContextAware) {
            ApplicationContextAware.class.cast(watch).setApplicationContext(applicationContext);
        }
        if (logger.isInfoEnabled()) {
            logger.info(String.format("Registering new watch: %s", watch.getName()));
        }
        try {
            // Any failure here is wrapped unchecked; since this comes before the periodic check,
            // no scheduler is started for a watch that failed to register.
            doRegisterWatch(watch.getName(), watch);
        } catch (Exception e) {
            throw new RuntimeException(String.format("Failed to register <%s>", watch.getName()), e);
        }
        if (watch instanceof PeriodicWatch<?>) {
            PeriodicWatchScheduler periodicWatchScheduler = createPeriodicWatchScheduler((PeriodicWatch<?>) watch);
            // The scheduler is started before it is stored, and it is stored under
            // watch.getName(), the same key deleteWatch later uses to look it up.
            periodicWatchScheduler.start();
            periodicWatchSchedulers.put(watch.getName(), periodicWatchScheduler);
        }
        return watch.getName();
    }

    protected abstract void doRegisterWatch(String watchName, Watch<T> watch) throws Exception;

    @Override
    public void deleteWatch(String watchId) {
        if (logger.isInfoEnabled()) {
            logger.info(String.format("Unregistering watch: %s", watchId));
        }
        // Stays null if doUnregisterWatch throws, so the finally block then stops nothing; an
        // unknown id only logs a warning.
        Watch<T> watch = null;
        try {
            watch = doUnregisterWatch(watchId);
            if (watch == null && logger.isWarnEnabled()) {
                logger.warn(String.format("Failed to unregister watch: %s", watchId));
            }
        } finally {
            if (watch != null && watch instanceof PeriodicWatch<?>) {
                PeriodicWatchScheduler scheduler = periodicWatchSchedulers.remove(watch.getName());
                if (scheduler != null) {
                    scheduler.stop();
                }
            }

        }
    }

    protected abstract Watch<T> doUnregisterWatch(String watchId);

    protected WatchInfo<T> toDto(Watch<T> watch) {
        // Rebuilds a DTO from the live watch: alert type, implementation class name, SLA, and the
        // period only when the watch is periodic.
        WatchInfo<T> dto = new WatchInfo<T>(watch.getAlertType());
        dto.setClassName(watch.getClass().getName());
        if (watch instanceof PeriodicWatch<?>) {
            dto.setPeriodMs(PeriodicWatch.class.cast(watch).getPeriodMs());
        }
        dto.setSLA(watch.getSLA());
        return dto;
    }

    public MBeanServer getMBeanServer() {
        return mBeanServer;
    }

    public void setMBeanServer(MBeanServer mBeanServer) {
        this.mBeanServer = mBeanServer;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Stops every scheduler but leaves the map and the registered watches as they are.
     */
    public void destroy() {
        for (PeriodicWatchScheduler scheduler : periodicWatchSchedulers.values()) {
            scheduler.stop();
        }
    }
}
