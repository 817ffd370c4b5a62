package com.garletia.common.agent.jmx;

import java.io.Serializable;

/**
 * What a JMX collector samples: an attribute of an MBean, every period milliseconds,
 * as its value or as its change since the last sample.
 */
public class JmxCollectorInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String objectName;
    private String attribute;
    /**
     * Zero until set; nothing here requires a positive period.
     */
    private long period;
    /**
     * False reports the raw attribute value; true reports the difference from the previous sample,
     * e.g. 140 then 150 gives 10.
     */
    private boolean trackDelta;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public boolean isTrackDelta() {
        return trackDelta;
    }

    public void setTrackDelta(boolean trackDelta) {
        this.trackDelta = trackDelta;
    }
}
