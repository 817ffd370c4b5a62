package com.garletia.common.agent.sla;

/**
 * A {@link SLA} extension that encapsulates details about a "Threshold" type statistic
 * and it's associated dampening characteristics.  This class should not be instantiated
 * directly as it requires some means of dynamically watching the threshold.
 */
public class ThresholdSLA extends SLA {

    private static final long serialVersionUID = 1L;

    private Object threshold;

    /**
     * 0 is the default when no batch size is set.
     */
    private long dampeningBatchSize = 0;

    /**
     * Defaults to false.
     */
    private boolean fireOnce;

    public ThresholdSLA() {
    }

    /**
     * COPY CONSTRUCTOR
     *
     * @param from the ThresholdSLA instance to copy
     */
    public ThresholdSLA(ThresholdSLA from) {
        // Copies through the setters, so any subclass override of a setter also runs during the
        // copy. The threshold object is shared with the source, not duplicated.
        setId(from.getId());
        setDescription(from.getDescription());
        setThreshold(from.getThreshold());
        setWatchId(from.getWatchId());
        setSeverity(from.getSeverity());
        setDampeningBatchSize(from.getDampeningBatchSize());
        setFireOnce(from.isFireOnce());
    }

    public Object getThreshold() {
        return threshold;
    }

    public void setThreshold(Object threshold) {
        this.threshold = threshold;
    }

    public long getDampeningBatchSize() {
        return dampeningBatchSize;
    }

    public void setDampeningBatchSize(long dampeningBatchSize) {
        this.dampeningBatchSize = dampeningBatchSize;
    }

    public boolean isFireOnce() {
        return fireOnce;
    }

    public void setFireOnce(boolean fireOnce) {
        this.fireOnce = fireOnce;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ThresholdSLA");
        sb.append("{id='").append(getId()).append('\'');
        sb.append(", watchId='").append(getWatchId()).append('\'');
        sb.append(", description='").append(getDescription()).append('\'');
        // A null threshold prints as "null" instead of throwing.
        sb.append(", threshold=").append(threshold);
        sb.append(", dampeningBatchSize=").append(dampeningBatchSize);
        sb.append(", fireOnce=").append(fireOnce);
        sb.append(", severity=").append(getSeverity());
        sb.append('}');
        return sb.toString();
    }
}
