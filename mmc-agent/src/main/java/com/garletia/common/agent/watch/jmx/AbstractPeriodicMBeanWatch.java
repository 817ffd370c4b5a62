package com.garletia.common.agent.watch.jmx;

import com.garletia.common.agent.sla.ThresholdSLA;
import com.garletia.common.agent.watch.PeriodicWatch;

/**
 * A JMX watch that reads its value every period and checks it against the threshold.
 *
 * @param <T> SLA type.
 */
public abstract class AbstractPeriodicMBeanWatch<T extends ThresholdSLA> extends AbstractMBeanWatch<T> implements PeriodicWatch<T> {

    private final long periodMs;

    public AbstractPeriodicMBeanWatch(final long periodMs) {
        this.periodMs = periodMs;
    }

    @Override
    public long getPeriodMs() {
        return periodMs;
    }

    /**
     * The object the value is read from.
     */
    protected abstract Object getTargetObject();

    public abstract Object getValue(Object targetObject) throws Exception;

    @Override
    public void checkValue() {
        // Read outside the try, so an exception from getTargetObject reaches the caller.
        final Object target = getTargetObject();
        try {
            checkBreach(target, getValue(target));
        } catch (final Exception e) {
            if (getLogger().isWarnEnabled()) {
                getLogger().warn(String.format("Cannot read the value watched by <%s>", getName()), e);
            }
        }
    }
}
