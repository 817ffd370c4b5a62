/*
 * Alert for a threshold event, adding the event type, such as breached high, breached low or
 * cleared, and the statistic's counts and extremes at that point.
 */
package com.garletia.common.agent.alert;

import com.garletia.common.agent.sla.SLA;
import com.garletia.common.agent.sla.ThresholdEventType;
import com.garletia.common.agent.sla.ThresholdValues;

/**
 * Simple bean for transmitting alerts raised by threshold dampening events (breached, cleared)
 */
public class ThresholdAlertInfo extends AlertInfo {

    private static final long serialVersionUID = 1L;

    private ThresholdEventType type;

    private ThresholdValues values;

    /**
     * Bean-style constructor; the type and values stay null until they are set.
     */
    public ThresholdAlertInfo() {
    }

    /**
     * Keeps the given ThresholdValues reference without copying it, so later changes to that
     * object show in this alert.
     */
    public ThresholdAlertInfo(String source, SLA sla, String alertType, ThresholdEventType type, ThresholdValues values) {
        super(source, sla, alertType);
        this.type = type;
        this.values = values;
    }

    public ThresholdEventType getType() {
        return type;
    }

    public void setType(ThresholdEventType type) {
        this.type = type;
    }

    public ThresholdValues getThresholdValues() {
        return values;
    }

    public void setThresholdValues(ThresholdValues values) {
        this.values = values;
    }
}
