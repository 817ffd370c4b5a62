package com.garletia.common.agent.sla;

/**
 * Enumeration representing the specific types of events that can be raised during
 * threshold dampening evaluation.
 */
public enum ThresholdEventType {
    /**
     * Only the generic kind has a matching cleared value; high and low exist only as breaches.
     */
    SLA_BREACHED_GENERIC,
    SLA_CLEARED_GENERIC,
    SLA_BREACHED_HIGH,
    SLA_BREACHED_LOW
}
