/*
 * Records one watch's breach values and counts, and turns breaches into alerts through a dampening
 * rule. breached and clear are synchronized because they share the values and the fired flag.
 */
package com.garletia.common.agent.sla;

import com.garletia.common.agent.alert.ThresholdAlertInfo;

/**
 * Dampens threshold breaches into alerts: an alert is raised on every
 * {@code dampeningBatchSize}-th consecutive breach (every breach when the size is
 * 0 or 1); a "fire once" SLA raises a single alert until the breach is cleared.
 */
public class DefaultThresholdManager implements ThresholdManager {

    private AlertHandler alertHandler;

    /**
     * Running statistics of the current breach series. Callers and alerts always receive copies,
     * so later breaches do not change what they hold.
     */
    private final ThresholdValues values = new ThresholdValues();

    /**
     * Set by each alert and reset by clear. For a fire-once SLA it blocks further alerts until the
     * breach is cleared.
     */
    private boolean fired;

    public DefaultThresholdManager(AlertHandler alertHandler) {
        this.alertHandler = alertHandler;
    }

    @Override
    public synchronized void breached(Object source, Object currentValue, ThresholdEventType type,
                                      ThresholdSLA thresholdSLA, String alertType) {
        values.setCurrentValue(currentValue);
        // Only numeric values move the highest and lowest; any other value still becomes the
        // current value and still counts as a breach.
        if (currentValue instanceof Number) {
            Number number = (Number) currentValue;
            if (values.getHighestValue() == null || number.doubleValue() > values.getHighestValue().doubleValue()) {
                values.setHighestValue(number);
            }
            if (values.getLowestValue() == null || number.doubleValue() < values.getLowestValue().doubleValue()) {
                values.setLowestValue(number);
            }
        }
        if (type == ThresholdEventType.SLA_BREACHED_HIGH) {
            values.incBreachedHighCount();
        } else if (type == ThresholdEventType.SLA_BREACHED_LOW) {
            values.incBreachedLowCount();
        }
        long consecutive = values.incConsecutiveBreachCount();
        // Example: with a batch size of 3, alerts fire on the 3rd, 6th and 9th consecutive breach,
        // or on the 3rd only when fire-once is set. A size of 0 becomes max(1, 0) = 1, so every
        // breach fires.
        long batchSize = Math.max(1L, thresholdSLA.getDampeningBatchSize());
        if (consecutive % batchSize != 0 || (thresholdSLA.isFireOnce() && fired)) {
            return;
        }
        // fired is set even when no handler is attached, so a fire-once SLA still stays quiet
        // afterwards.
        fired = true;
        if (alertHandler != null) {
            alertHandler.onAlert(new ThresholdAlertInfo(String.valueOf(source), thresholdSLA, alertType, type,
                                                        new ThresholdValues(values)));
        }
    }

    @Override
    public synchronized void clear() {
        // The cleared count rises only when a breach series was in progress, so repeated clears do
        // not inflate it.
        if (values.getConsecutiveBreachCount() > 0) {
            values.incClearedCount();
        }
        values.setConsecutiveBreachCount(0);
        fired = false;
    }

    public synchronized ThresholdValues getValues() {
        return new ThresholdValues(values);
    }

    @Override
    public void setAlertHandler(AlertHandler handler) {
        this.alertHandler = handler;
    }

    @Override
    public AlertHandler getAlertHandler() {
        return alertHandler;
    }
}
