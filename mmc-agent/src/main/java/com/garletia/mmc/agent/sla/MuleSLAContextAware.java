/*
 * Wraps a MuleSLA so the wrapper's getters and setters for id, application, watch, severity,
 * description, properties, dampening, fire-once and expressions all read and write the wrapped
 * object, with none of that state held in the wrapper. It adds a MuleContext, which getThreshold
 * uses to evaluate the high expression as Groovy when one is set. Only the wrapped SLA is
 * serialized; the context is transient, so after deserialization setMuleContext must be called
 * before getThreshold can evaluate an expression. MuleAlertHandler unwraps this class through
 * getDelegate before handling an alert.
 */
package com.garletia.mmc.agent.sla;

import com.garletia.common.agent.alert.Severity;
import com.garletia.common.agent.sla.MuleSLA;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.mule.api.MuleContext;

public class MuleSLAContextAware extends MuleSLA {

    private static final long serialVersionUID = 1L;
    
    /**
     * Transient, so it is null after deserialization until setMuleContext supplies it again.
     */
    private transient MuleContext muleContext;
    
    /**
     * Holds every forwarded property and is the object that gets serialized.
     */
    private MuleSLA delegate;

    /**
     * Sets no inherited state; everything the overridden accessors return comes from the delegate.
     */
    public MuleSLAContextAware(MuleSLA delegate, MuleContext context) {
        this.muleContext = context;
        this.delegate = delegate;
    }

    @Override
    public String getId() {
        return delegate.getId();
    }

    @Override
    public void setId(String id) {
        delegate.setId(id);
    }

    @Override
    public String getApplicationName() {
        return delegate.getApplicationName();
    }

    @Override
    public void setApplicationName(String applicationName) {
        delegate.setApplicationName(applicationName);
    }

    @Override
    public String getWatchId() {
        return delegate.getWatchId();
    }

    @Override
    public void setWatchId(String watchId) {
        delegate.setWatchId(watchId);
    }

    @Override
    public Severity getSeverity() {
        return delegate.getSeverity();
    }

    @Override
    public void setSeverity(Severity severity) {
        delegate.setSeverity(severity);
    }

    @Override
    public String getDescription() {
        return delegate.getDescription();
    }

    @Override
    public void setDescription(String description) {
        delegate.setDescription(description);
    }

    @Override
    public Map<String, String> getProperties() {
        return delegate.getProperties();
    }

    /**
     * A null map leaves the properties untouched; otherwise the delegate's existing map is emptied
     * and refilled in place, so it must be non-null and mutable, and the caller's map itself is
     * not kept.
     */
    public void setProperties(Map<String, String> properties) {
        if (properties != null) {
            delegate.getProperties().clear();
            delegate.getProperties().putAll(properties);
        }
    }

    public void setProperty(String key, String value) {
        // Writes straight into the delegate's map, replacing any earlier value for the same key.
        delegate.getProperties().put(key, value);
    }

    /**
     *
     * Return the high threshold value if a high expression is set, otherwise the delegate's threshold.
     */
    @Override
    public Object getThreshold() {
        if (StringUtils.isBlank(getHighExpression())) {
            // A null, empty or whitespace-only high expression falls back to the delegate's
            // threshold.
            return delegate.getThreshold();
        } else {
            return getExpressionThresholdValue((String) getHighExpression());
        }
    }

    @Override
    public long getDampeningBatchSize() {
        return delegate.getDampeningBatchSize();
    }

    @Override
    public void setDampeningBatchSize(long dampeningBatchSize) {
        delegate.setDampeningBatchSize(dampeningBatchSize);
    }

    @Override
    public boolean isFireOnce() {
        return delegate.isFireOnce();
    }

    @Override
    public void setFireOnce(boolean fireOnce) {
        delegate.setFireOnce(fireOnce);
    }

    public void setMuleContext(MuleContext muleContext) {
        this.muleContext = muleContext;
    }

    @Override
    public String getHighExpression() {
        return delegate.getHighExpression();
    }

    @Override
    public void setHighExpression(String highExpression) {
        delegate.setHighExpression(highExpression);
    }

    @Override
    public String getLowExpression() {
        return delegate.getLowExpression();
    }

    @Override
    public void setLowExpression(String lowExpression) {
        delegate.setLowExpression(lowExpression);
    }

    @Override
    public String getTargetObjectExpression() {
        return delegate.getTargetObjectExpression();
    }

    @Override
    public void setTargetObjectExpression(String targetObjectExpression) {
        delegate.setTargetObjectExpression(targetObjectExpression);
    }

    @Override
    public String getTargetValueExpression() {
        return delegate.getTargetValueExpression();
    }

    @Override
    public void setTargetValueExpression(String targetValueExpression) {
        delegate.setTargetValueExpression(targetValueExpression);
    }

    public MuleSLA getDelegate() {
        return delegate;
    }

    /**
     * Uses the groovy evaluator with no message, and false as the last flag so that a null result
     * is handed back instead of failing inside evaluate.
     */
    protected long getExpressionThresholdValue(String highExpression) {
        Object highThreshold = muleContext.getExpressionManager().evaluate(highExpression, 
                                                                    "groovy", 
                                                                    null, 
                                                                    false);
        // A null or non-numeric result, such as a String, is rejected here; for null the message
        // reads "<null> does not resolve to a Number".
        if (!(highThreshold instanceof Number)) {
            throw new IllegalArgumentException( String.format("<%s> does not resolve to a %s",
                                                              highThreshold, 
                                                              Number.class.getSimpleName()));
        }
        
        // Fractions are truncated: "10 * 60" gives 600, while a result of 2.9 gives 2.
        return Number.class.cast(highThreshold).longValue();
    }
}
