package com.garletia.common.agent.sla;

/**
 * An Agent-based service that "manages" thresholds is responsible for managing
 * and reading a statistics threshold, extensible as SLA in a way such that
 * "breaches" are not reported to the client every time they occur. Instead,
 * the service works on a technique of initial (low latency) anonymous posting
 * of breaches followed by a dampening period and/or breach batching which
 * generates a client-facing event indicating the durable / time series
 * behavior of the breach itself.
 */
public interface ThresholdManager {

    /**
     * Record a threshold breach upstream in such a way that it results in a single
     * event, rather than an event for each breach action.
     */
    void breached(Object thresholdValue, Object currentValue, ThresholdEventType type,
                  ThresholdSLA thresholdSLA, String sourceId);

    /**
     * Clear the internal state of the threshold manager.
     */
    void clear();

    /**
     * Allow manipulation of the AlertHandler implementation used.
     */
    void setAlertHandler(AlertHandler handler);

    /**
     * Returns whatever setAlertHandler last stored.
     */
    AlertHandler getAlertHandler();
}
