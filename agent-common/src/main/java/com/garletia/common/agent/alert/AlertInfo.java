/*
 * Serializable bean for one alert, holding the SLA it concerns, the source that raised it, a type
 * string and its creation time in epoch milliseconds; subclasses add log or threshold detail.
 */
package com.garletia.common.agent.alert;

import com.garletia.common.agent.sla.SLA;

import java.io.Serializable;

/**
 * The generic class that defines the elements that comprise an alert.
 */
public class AlertInfo implements Serializable {

    private static final long serialVersionUID = 3L;

    private SLA sla;

    private long timestamp;

    private String source;

    private String alertType;

    /**
     * Stamps the creation time here, so the timestamp marks when the alert object was built.
     */
    public AlertInfo(String source, SLA sla, String alertType) {
        this.sla = sla;
        this.timestamp = System.currentTimeMillis();
        this.source = source;
        this.alertType = alertType;
    }

    /**
     * All fields stay null and the timestamp stays zero until the setters run.
     */
    public AlertInfo() {
    }

    public SLA getSla() {
        return sla;
    }

    public void setSla(SLA sla) {
        this.sla = sla;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getAlertType() {
        return alertType;
    }

    public void setAlertType(String alertType) {
        this.alertType = alertType;
    }
}
