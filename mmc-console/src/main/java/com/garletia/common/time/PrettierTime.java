/*
 * Wraps one PrettyTime formatter and forwards every call to it unchanged. The only difference is
 * made at construction, where the JustNow unit's range is widened, so all formatting and duration
 * methods share that setting and the delegate's reference date.
 */
package com.garletia.common.time;

import java.util.Date;
import java.util.List;

import org.ocpsoft.pretty.time.Duration;
import org.ocpsoft.pretty.time.PrettyTime;
import org.ocpsoft.pretty.time.TimeUnit;
import org.ocpsoft.pretty.time.units.JustNow;

public class PrettierTime {

    private PrettyTime delegate = new PrettyTime();

    /**
     * Finds the first JustNow unit and sets its max quantity to 60000 milliseconds, one minute, so
     * times that close to the reference are treated as just now; the loop stops after that unit.
     */
    public PrettierTime() {
        for (TimeUnit unit : delegate.getUnits()) {
            if (unit instanceof JustNow) {
                ((JustNow) unit).setMaxQuantity(60000);
                break;
            }
        }
    }

    public Duration approximateDuration(Date then) {
        return delegate.approximateDuration(then);
    }

    public List<Duration> calculatePreciseDuration(Date then) {
        return delegate.calculatePreciseDuration(then);
    }

    public String format(Duration duration) {
        return delegate.format(duration);
    }

    public String format(Date then) {
        return delegate.format(then);
    }

    public Date getReference() {
        return delegate.getReference();
    }

    public List<TimeUnit> getUnits() {
        return delegate.getUnits();
    }

    public void setReference(Date timestamp) {
        delegate.setReference(timestamp);
    }

    /**
     * Replaces the delegate's units; the constructor's JustNow change was made only on the
     * original units, so a new list keeps its own JustNow settings.
     */
    public void setUnits(List<TimeUnit> units) {
        delegate.setUnits(units);
    }

    public void setUnits(TimeUnit... units) {
        delegate.setUnits(units);
    }

}
