package com.garletia.common.agent.watch;

import com.garletia.common.agent.sla.AlertHandler;
import com.garletia.common.agent.sla.DefaultThresholdManager;
import com.garletia.common.agent.sla.ThresholdEventType;
import com.garletia.common.agent.sla.ThresholdManager;
import com.garletia.common.agent.sla.ThresholdSLA;

/**
 * A watch comparing values to the threshold of its SLA. Breaches go to a
 * {@link ThresholdManager}, which dampens them into alerts; a value within the
 * threshold clears the breach.
 *
 * @param <T> SLA type.
 */
public abstract class AbstractThresholdWatch<T extends ThresholdSLA> extends AbstractWatch<T> {

    private ThresholdManager thresholdManager;

    public ThresholdManager getThresholdManager() {
        // Created on first use with the handler current at that time. Later calls to
        // setAlertHandler pass their handler on to it.
        if (thresholdManager == null) {
            thresholdManager = new DefaultThresholdManager(getAlertHandler());
        }
        return thresholdManager;
    }

    public void setThresholdManager(ThresholdManager thresholdManager) {
        this.thresholdManager = thresholdManager;
    }

    @Override
    public void setAlertHandler(AlertHandler alertHandler) {
        super.setAlertHandler(alertHandler);
        // Keeps a manager created earlier pointed at the same handler as the watch.
        if (thresholdManager != null) {
            thresholdManager.setAlertHandler(alertHandler);
        }
    }

    /**
     * The kind of breach the value is, or null when it is within the threshold.
     * By default a number above the threshold (a number, or a string holding one)
     * is a high breach.
     */
    public ThresholdEventType isBreached(Object value) {
        // Values that are not Numbers, and SLAs without a threshold, never breach. The threshold
        // is parsed from its text, and non-numeric text throws NumberFormatException. With
        // threshold "80", a value of 81 is a high breach and 80 is not.
        if (!(value instanceof Number) || getSLA().getThreshold() == null) {
            return null;
        }
        double threshold = Double.parseDouble(getSLA().getThreshold().toString().trim());
        return ((Number) value).doubleValue() > threshold ? ThresholdEventType.SLA_BREACHED_HIGH : null;
    }

    /**
     * Checks a value read from the given source against the threshold.
     */
    public void checkBreach(Object source, Object value) {
        handlePossibleBreach(source, value, isBreached(value));
    }

    protected void handlePossibleBreach(Object source, Object value, ThresholdEventType type) {
        // Null and a generic clear both clear the manager. Every other event type is reported as a
        // breach.
        if (type == null || type == ThresholdEventType.SLA_CLEARED_GENERIC) {
            getThresholdManager().clear();
        } else {
            getThresholdManager().breached(source, value, type, getSLA(), getAlertType());
        }
    }
}
