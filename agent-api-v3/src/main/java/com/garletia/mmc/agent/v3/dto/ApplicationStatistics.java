/*
 * Bundles the statistics for all applications of a server in one serializable object: four
 * JFreeChart XY datasets holding chart series, and a list of per-flow statistics. Nothing is
 * computed here. The datasets and the list are returned as the same instances that were set.
 */
package com.garletia.mmc.agent.v3.dto;

import java.io.Serializable;
import java.util.List;
import org.jfree.data.xy.DefaultTableXYDataset;

/**
 * Statistics of all applications of a Mule server at once, with the statistics of
 * each flow.
 */
public class ApplicationStatistics implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A DefaultTableXYDataset makes all of its series share one set of x values, so each series
     * added to it lines up point by point with the others.
     */
    private DefaultTableXYDataset events;
    private DefaultTableXYDataset processingTime;
    private DefaultTableXYDataset fatalErrors;
    private DefaultTableXYDataset executionErrors;
    private List<FlowStatistics> flowStatistics;

    public DefaultTableXYDataset getEvents() {
        return events;
    }

    public void setEvents(DefaultTableXYDataset events) {
        this.events = events;
    }

    public DefaultTableXYDataset getProcessingTime() {
        return processingTime;
    }

    public void setProcessingTime(DefaultTableXYDataset processingTime) {
        this.processingTime = processingTime;
    }

    public DefaultTableXYDataset getFatalErrors() {
        return fatalErrors;
    }

    public void setFatalErrors(DefaultTableXYDataset fatalErrors) {
        this.fatalErrors = fatalErrors;
    }

    public DefaultTableXYDataset getExecutionErrors() {
        return executionErrors;
    }

    public void setExecutionErrors(DefaultTableXYDataset executionErrors) {
        this.executionErrors = executionErrors;
    }

    public List<FlowStatistics> getFlowStatistics() {
        return flowStatistics;
    }

    public void setFlowStatistics(List<FlowStatistics> flowStatistics) {
        this.flowStatistics = flowStatistics;
    }
}
