package org.mule.galaxy.ee.common.charts;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.mule.galaxy.ee.common.dto.ChartDefinition;

/**
 * Holds the chart definition types registered with this instance: the memory usage and JMX attribute charts
 * of every console, and those a subclass registers.
 */
public class ChartDefinitionTypes
{
    public static final ChartDefinitionType JVM_MEMORY_USAGE_CHART = new ChartDefinitionType("JVM_MEMORY_USAGE_CHART",
            "Memory Usage", "memory.pool.{0}", ChartDefinition.Unit.BYTES);

    /** Draws the values the agent's JMX collector of the chart (named by the chart's id) gathers. */
    public static final ChartDefinitionType JMX_ATTRIBUTE_CHART = new ChartDefinitionType("JMX_ATTRIBUTE_CHART",
            "JMX Attribute", null, ChartDefinition.Unit.NOUNIT);

    /**
     * Insertion order is kept, so getTypes lists the built-in types first, then those of a
     * subclass.
     */
    private final Map<String, ChartDefinitionType> chartDefinitionTypes = new LinkedHashMap<String, ChartDefinitionType>();

    public ChartDefinitionTypes()
    {
        registerChartDefinitionType(JVM_MEMORY_USAGE_CHART);
        registerChartDefinitionType(JMX_ATTRIBUTE_CHART);
    }

    /**
     * Final, so no override runs from the base constructor. Registering an id again replaces the
     * type but keeps its first position.
     */
    protected final void registerChartDefinitionType(ChartDefinitionType chartDefinitionType)
    {
        chartDefinitionTypes.put(chartDefinitionType.getId(), chartDefinitionType);
    }

    public final Collection<ChartDefinitionType> getTypes()
    {
        // A live view: later registrations show in it.
        return chartDefinitionTypes.values();
    }

    public final ChartDefinitionType getType(String id)
    {
        // Null for an id never registered.
        return chartDefinitionTypes.get(id);
    }
}
