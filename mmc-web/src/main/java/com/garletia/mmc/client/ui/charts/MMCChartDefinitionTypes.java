/*
 * Declares the MMC chart types as shared constants and registers them with the base type registry
 * when an instance is built. Each type pairs an id, which MMCChartFactory compares with
 * ChartDefinition.getType() to choose a chart image and config renderer, with a display name, a
 * statistic key pattern holding a {0} slot and a unit.
 */
package com.garletia.mmc.client.ui.charts;

import org.mule.galaxy.ee.common.charts.ChartDefinitionType;
import org.mule.galaxy.ee.common.charts.ChartDefinitionTypes;
import org.mule.galaxy.ee.common.dto.ChartDefinition;

public class MMCChartDefinitionTypes extends ChartDefinitionTypes {
    /**
     * Constants are static and shared, so the factory can compare ids without an instance; the key
     * pattern leaves {0} open rather than naming one pool.
     */
    public final static ChartDefinitionType THREAD_POOL_SIZE_CHART = new ChartDefinitionType("THREAD_POOL_SIZE_CHART",
            "Thread Pool Size",
            "stat.threadpool.{0}.pool_size", ChartDefinition.Unit.NOUNIT);

    public final static ChartDefinitionType FLOW_EVENTS_CHART = new ChartDefinitionType("FLOW_EVENTS_CHART",
            "Flow Throughput",
            "stat.flow.{0}.processed_events", ChartDefinition.Unit.PER_MINUTE);

    public final static ChartDefinitionType FLOW_ERRORS_CHART = new ChartDefinitionType("FLOW_ERRORS_CHART",
            "Flow Errors",
            "stat.flow.{0}.exec_errors", ChartDefinition.Unit.PER_MINUTE);

    public final static ChartDefinitionType FLOW_PROCESSING_TIME_CHART = new ChartDefinitionType(
            "FLOW_PROCESSING_TIME_CHART",
            "Flow Processing Time",
            "stat.flow.{0}.processing_time_average", ChartDefinition.Unit.PER_MINUTE);

    public final static ChartDefinitionType SERVICE_THROUGHPUT_CHART = new ChartDefinitionType(
            "SERVICE_THROUGHPUT_CHART",
            "Service Througput",
            "stat.service.{0}.processed_events", ChartDefinition.Unit.MILLISECONDS);

    public final static ChartDefinitionType SERVICE_EXEC_TIME_CHART = new ChartDefinitionType(
            "SERVICE_EXEC_TIME_CHART",
            "Service Execution Time",
            "stat.service.{0}.exec_time", ChartDefinition.Unit.MILLISECONDS);

    public final static ChartDefinitionType SERVICE_QUEUE_CHART = new ChartDefinitionType(
            "SERVICE_QUEUE_CHART",
            "Service Queue",
            "stat.service.{0}.queue_size", ChartDefinition.Unit.NOUNIT);

    public final static ChartDefinitionType SERVICE_QUEUE_TIME_CHART = new ChartDefinitionType(
            "SERVICE_QUEUE_TIME_CHART",
            "Service Queue Time",
            null, ChartDefinition.Unit.MILLISECONDS);

    /**
     * Registration runs after super() on each new instance, adding these types to whatever the
     * base constructor set up; a type's id must also appear in MMCChartFactory's branches,
     * otherwise the factory passes it to the base factory.
     */
    public MMCChartDefinitionTypes() {
        super();
        registerChartDefinitionType(THREAD_POOL_SIZE_CHART);
        registerChartDefinitionType(FLOW_EVENTS_CHART);
        registerChartDefinitionType(FLOW_PROCESSING_TIME_CHART);
        registerChartDefinitionType(FLOW_ERRORS_CHART);
        registerChartDefinitionType(SERVICE_EXEC_TIME_CHART);
        registerChartDefinitionType(SERVICE_QUEUE_CHART);
        registerChartDefinitionType(SERVICE_QUEUE_TIME_CHART);
    }
}
