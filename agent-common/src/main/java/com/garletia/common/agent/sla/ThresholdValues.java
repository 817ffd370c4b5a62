package com.garletia.common.agent.sla;

import java.io.Serializable;

/**
 * A bean for storing and transmitting metrics related to a particular threshold
 * statistic.
 */
public class ThresholdValues implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The highest value recorded for the statistic.
     */
    private Number highestValue;

    /**
     * The lowest value recorded for the statistic.
     */
    private Number lowestValue;

    /**
     * The most recently time-or-count-averaged value of the statistic in
     * question, for which we are generating metadata.
     */
    private Object currentValue;

    /**
     * The number of samples that have been above the threshold; reset when
     * the highest value is set.
     */
    private long breachedHighCount;

    /**
     * The number of samples that have been below the threshold; reset when
     * the lowest value is set.
     */
    private long breachedLowCount;

    /**
     * The number of times the breach condition has been cleared.
     */
    private long clearedCount;

    /**
     * The number of samples that have occurred in a row that have been over the
     * threshold.
     */
    private long consecutiveBreachCount;

    /**
     * Simple constructor
     */
    public ThresholdValues() {
    }

    /**
     * Copy constructor
     */
    public ThresholdValues(ThresholdValues val) {
        // Fields are assigned directly, not through setHighestValue or setLowestValue, which would
        // zero the breach counts that were just copied. Value objects are shared with the source.
        this.breachedHighCount = val.getBreachedHighCount();
        this.breachedLowCount = val.getBreachedLowCount();
        this.highestValue = val.getHighestValue();
        this.lowestValue = val.getLowestValue();
        this.currentValue = val.getCurrentValue();
        this.clearedCount = val.getClearedCount();
        this.consecutiveBreachCount = val.getConsecutiveBreachCount();
    }

    public long getConsecutiveBreachCount() {
        return consecutiveBreachCount;
    }

    public void setConsecutiveBreachCount(long consecutiveBreachCount) {
        this.consecutiveBreachCount = consecutiveBreachCount;
    }

    public Object getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(Object currentValue) {
        this.currentValue = currentValue;
    }


    public long getBreachedHighCount() {
        return breachedHighCount;
    }

    public void setBreachedHighCount(long breachedHighCount) {
        this.breachedHighCount = breachedHighCount;
    }

    public long getBreachedLowCount() {
        return breachedLowCount;
    }

    public void setBreachedLowCount(long breachedLowCount) {
        this.breachedLowCount = breachedLowCount;
    }

    public Number getHighestValue() {
        return highestValue;
    }

    /**
     * Recording a new highest value starts the high-breach count again. For example, a count of 5
     * becomes 0 after this call.
     */
    public void setHighestValue(Number highestValue) {
        this.highestValue = highestValue;
        this.breachedHighCount = 0;
    }

    public Number getLowestValue() {
        return lowestValue;
    }

    /**
     * Recording a new lowest value starts the low-breach count again, in the same way as
     * setHighestValue.
     */
    public void setLowestValue(Number lowestValue) {
        this.lowestValue = lowestValue;
        this.breachedLowCount = 0;
    }

    public long getClearedCount() {
        return clearedCount;
    }

    public void setClearedCount(long clearedCount) {
        this.clearedCount = clearedCount;
    }

    /**
     * Pre-increment returns the new count: from 0 the first call returns 1. These increments are
     * not synchronized, so concurrent callers need their own locking.
     */
    public long incBreachedHighCount() {
        return ++breachedHighCount;
    }

    public long incBreachedLowCount() {
        return ++breachedLowCount;
    }

    public long incClearedCount() {
        return ++clearedCount;
    }

    /**
     * No method resets this count to 0 on clearing; that has to be done through
     * setConsecutiveBreachCount.
     */
    public long incConsecutiveBreachCount() {
        return ++consecutiveBreachCount;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ThresholdValues");
        sb.append("{breachedHighCount=").append(breachedHighCount);
        sb.append(", clearedCount=").append(clearedCount);
        sb.append(", highestValue=").append(highestValue);
        sb.append(", lowestValue=").append(lowestValue);
        sb.append(", currentValue=").append(currentValue);
        sb.append(", breachedLowCount=").append(breachedLowCount);
        sb.append('}');
        return sb.toString();
    }
}
