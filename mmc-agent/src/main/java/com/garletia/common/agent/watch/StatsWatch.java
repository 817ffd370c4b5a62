/*
 * Checks, each period, the newest sample of one named statistic against the SLA threshold through
 * the inherited checkBreach, which raises or clears breaches. The store comes from the setter or,
 * failing that, from the application context.
 */
package com.garletia.common.agent.watch;

import com.garletia.common.agent.sla.ThresholdSLA;
import com.garletia.common.agent.stats.model.StatsDataStore;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Watches the latest value of a collected statistic against the SLA's threshold.
 * The statistics are read from the {@link StatsDataStore} of the application context.
 */
public class StatsWatch extends AbstractThresholdWatch<ThresholdSLA> implements PeriodicWatch<ThresholdSLA>, ApplicationContextAware {

    private final long periodMs;

    private final String statName;

    private StatsDataStore statsDataStore;

    public StatsWatch(long periodMs, String statName) {
        this.periodMs = periodMs;
        this.statName = statName;
    }

    public String getStatName() {
        return statName;
    }

    @Override
    public long getPeriodMs() {
        return periodMs;
    }

    public void setStatsDataStore(StatsDataStore statsDataStore) {
        this.statsDataStore = statsDataStore;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Spring calls this after properties are set, so an injected store takes precedence;
        // getBean throws when the context holds no StatsDataStore or more than one.
        if (statsDataStore == null && applicationContext != null) {
            statsDataStore = applicationContext.getBean(StatsDataStore.class);
        }
    }

    @Override
    public void checkValue() {
        if (statsDataStore == null) {
            // Without a store the check does nothing.
            return;
        }
        Long value = statsDataStore.getRecentValue(statName);
        // With no sample yet nothing is checked, so an earlier breach is neither raised again nor
        // cleared.
        if (value != null) {
            checkBreach(statName, value);
        }
    }
}
