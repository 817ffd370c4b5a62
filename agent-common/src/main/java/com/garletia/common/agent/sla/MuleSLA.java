/*
 * Extends ThresholdSLA with the name of the Mule application it applies to, and with expression
 * strings for the high and low thresholds and for the target object and value. It stores these
 * strings only; nothing here parses or evaluates them, and each stays null until set.
 */
package com.garletia.common.agent.sla;

/**
 * A threshold SLA on a Mule application, whose thresholds and target may be given as expressions.
 */
public class MuleSLA extends ThresholdSLA {
    /**
     * Versions this class's own serialized fields, separately from those of its superclass.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Stored unchecked; nothing ties it to a deployed application.
     */
    private String applicationName;
    /**
     * High and low expressions are held independently; nothing requires one when the other is set
     * or compares the two.
     */
    private String highExpression;
    private String lowExpression;
    private String targetObjectExpression;
    private String targetValueExpression;

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getHighExpression() {
        return highExpression;
    }

    public void setHighExpression(String highExpression) {
        this.highExpression = highExpression;
    }

    public String getLowExpression() {
        return lowExpression;
    }

    public void setLowExpression(String lowExpression) {
        this.lowExpression = lowExpression;
    }

    public String getTargetObjectExpression() {
        return targetObjectExpression;
    }

    public void setTargetObjectExpression(String targetObjectExpression) {
        this.targetObjectExpression = targetObjectExpression;
    }

    public String getTargetValueExpression() {
        return targetValueExpression;
    }

    public void setTargetValueExpression(String targetValueExpression) {
        this.targetValueExpression = targetValueExpression;
    }
}
