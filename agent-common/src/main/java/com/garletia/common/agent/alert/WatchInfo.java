package com.garletia.common.agent.alert;

import com.garletia.common.agent.sla.SLA;

import java.io.Serializable;

/**
 * A watch contains the metadata associated with an SLA.
 *
 * @param <T> the class of the SLA.
 */
public class WatchInfo<T extends SLA> implements Serializable {

    private static final long serialVersionUID = 2L;

    private T sla;

    /**
     * A plain long with no range check here, so 0 and negative periods pass through unchanged.
     */
    private long periodMs;

    private String className;

    /**
     * Final and set only by the constructor, so a watch's canned type cannot change after it is
     * built.
     */
    private final String cannedAlertType;

    /**
     * Construct a WatchInfo with the given canned alert type for checking
     *
     * @param cannedAlertType the type of canned alert to check
     */
    public WatchInfo(String cannedAlertType) {
        this.cannedAlertType = cannedAlertType;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getId() {
        // Derived from the SLA rather than stored: an SLA with id "cpu" gives "watch(cpu)", and no
        // SLA gives null.
        return sla == null ? null : String.format("watch(%s)", sla.getId());
    }

    /**
     * The period in milliseconds, at which the checking occurs
     *
     * @return the period in ms
     */
    public long getPeriodMs() {
        return periodMs;
    }

    /**
     * Sets the period.
     *
     * @param periodMs the period in ms
     */
    public void setPeriodMs(long periodMs) {
        this.periodMs = periodMs;
    }

    public T getSLA() {
        return sla;
    }

    public void setSLA(T sla) {
        this.sla = sla;
    }

    /**
     * The type of canned check associated with this watch.
     *
     * @return this watch's canned alert type
     * @see CannedAlerts
     */
    public String getCannedAlertType() {
        return cannedAlertType;
    }

}
