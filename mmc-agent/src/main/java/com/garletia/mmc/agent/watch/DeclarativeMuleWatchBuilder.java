package com.garletia.mmc.agent.watch;

import com.garletia.common.agent.alert.WatchInfo;
import com.garletia.common.agent.sla.MuleSLA;
import com.garletia.common.agent.watch.AbstractThresholdWatch;
import com.garletia.common.agent.watch.PeriodicWatch;
import com.garletia.common.agent.watch.Watch;
import com.garletia.common.agent.watch.WatchBuilder;

import org.mule.DefaultMuleMessage;
import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;

/**
 * Builds watches declared by expressions of their SLA: every period, the target
 * object expression is evaluated, then the target value expression on a message
 * carrying that object; the value is checked against the SLA's threshold.
 */
public class DeclarativeMuleWatchBuilder implements WatchBuilder<MuleSLA> {

    public static final long DEFAULT_PERIOD_MS = 60000L;

    /** Evaluator of the expressions. */
    public static final String EVALUATOR = "groovy";

    @Override
    public Watch<MuleSLA> newWatch(WatchInfo<MuleSLA> watchInfo) {
        // A period of zero or less falls back to one minute (60000 ms).
        return new ExpressionWatch(watchInfo.getPeriodMs() > 0 ? watchInfo.getPeriodMs() : DEFAULT_PERIOD_MS);
    }

    /**
     * A periodic watch of the value of an expression.
     */
    public static class ExpressionWatch extends AbstractThresholdWatch<MuleSLA> implements PeriodicWatch<MuleSLA>, MuleContextAware {

        private final long periodMs;

        private MuleContext muleContext;

        public ExpressionWatch(long periodMs) {
            this.periodMs = periodMs;
        }

        @Override
        public long getPeriodMs() {
            return periodMs;
        }

        @Override
        public void setMuleContext(MuleContext context) {
            this.muleContext = context;
        }

        @Override
        public void checkValue() {
            // Until a context is set, for example by MuleWatchWrapper on registration, each check
            // does nothing.
            if (muleContext == null) {
                return;
            }
            MuleSLA sla = getSLA();
            Object target = muleContext.getExpressionManager().evaluate(sla.getTargetObjectExpression(), EVALUATOR, null, false);
            // The value expression sees the target object as the payload of a fresh message.
            Object value = muleContext.getExpressionManager().evaluate(sla.getTargetValueExpression(), EVALUATOR,
                new DefaultMuleMessage(target), false);
            // The breach is reported under the target object expression, not under the value
            // expression.
            checkBreach(sla.getTargetObjectExpression(), value);
        }
    }
}
