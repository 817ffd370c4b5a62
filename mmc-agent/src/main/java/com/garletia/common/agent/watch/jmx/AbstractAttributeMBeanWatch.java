package com.garletia.common.agent.watch.jmx;

import com.garletia.common.agent.sla.ThresholdSLA;

import javax.management.ObjectName;

/**
 * Template implementation to be used to watch JMX attributes with a given polling period.
 *
 * @param <T>
 *            {@link ThresholdSLA} type to validate.
 * @param <V>
 *            JMX attribute value type to validate
 */
public abstract class AbstractAttributeMBeanWatch<T extends ThresholdSLA, V> extends
    AbstractPeriodicMBeanWatch<T> {
    private final ObjectName objectName;
    private final String targetAttribute;

    public AbstractAttributeMBeanWatch(final long periodMs, final ObjectName objectName,
                                       final String targetAttribute) {
        super(periodMs);
        this.objectName = objectName;
        this.targetAttribute = targetAttribute;
    }

    @Override
    public void initialise() throws Exception {
        // Both checks run before the base class initialises. A missing attribute throws here and
        // stops initialisation.
        ensureValidObjectName(objectName);
        ensureValidAttribute(objectName, targetAttribute);
        super.initialise();
    }

    /**
     * Template method used to extend validation of the attribute being monitored. In case of monitoring a nested attribute it should
     * check for all the attributes in the tree are valid.
     * 
     * @param objectName the beans name to check.
     * @param attribute attribute to look within beans.
     */
    protected void ensureValidAttribute(final ObjectName objectName, final String attribute) {
        try {
            // Reads the value once only to prove it is reachable. Any failure, such as an unknown
            // bean or attribute, is rethrown unchecked with both names.
            getMBeanServer().getAttribute(objectName, attribute);
        } catch (final Exception e) {
            throw new RuntimeException(String.format("<%s> cannot be accessed in <%s>",
                                                     attribute, objectName), e);
        }
    }

    /**
     * Template method used to extend validation of the object being monitored.
     * 
     * @param objectName the beans name to check.
     */
    protected boolean ensureValidObjectName(final ObjectName objectName) {
        return getMBeanServer().isRegistered(objectName);
    }

    /**
     * This method is not used in this sublcass.
     */
    @Override
    protected Object getTargetObject() {
        // getValue ignores its argument, so returning null here is harmless.
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final V getValue(final Object targetObject) throws Exception {
        // The cast is unchecked. If the attribute is not a V, the ClassCastException surfaces
        // where the caller uses the value, not here.
        return (V) getMBeanServer().getAttribute(objectName, targetAttribute);
    }

}
