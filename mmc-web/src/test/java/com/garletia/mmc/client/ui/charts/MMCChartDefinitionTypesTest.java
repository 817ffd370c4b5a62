/*
 * Tests the console's chart types: getTypes lists the two common charts (JVM memory use, then JMX
 * attribute) before the console's thread pool chart, and the flow events chart is found by its key
 * and formats its statistic id and unit.
 */
package com.garletia.mmc.client.ui.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.mule.galaxy.ee.common.charts.ChartDefinitionType;
import org.mule.galaxy.ee.common.charts.ChartDefinitionTypes;

public class MMCChartDefinitionTypesTest {

    @Test
    public void consoleChartTypesComeAfterTheCommonOnes() {
        // The returned collection is copied into a list so entries can be read by index; the
        // assertions depend on its order.
        List<ChartDefinitionType> types = new ArrayList<ChartDefinitionType>(new MMCChartDefinitionTypes().getTypes());

        assertSame(ChartDefinitionTypes.JVM_MEMORY_USAGE_CHART, types.get(0));
        assertSame(ChartDefinitionTypes.JMX_ATTRIBUTE_CHART, types.get(1));
        assertSame(MMCChartDefinitionTypes.THREAD_POOL_SIZE_CHART, types.get(2));
        assertSame(MMCChartDefinitionTypes.FLOW_EVENTS_CHART,
                   new MMCChartDefinitionTypes().getType("FLOW_EVENTS_CHART"));
    }

    @Test
    public void flowChartStatisticIsNamedAfterTheFlowAndCountedPerMinute() {
        ChartDefinitionType type = MMCChartDefinitionTypes.FLOW_EVENTS_CHART;

        // The flow name is passed as the pattern's argument: "orders" gives
        // "stat.flow.orders.processed_events".
        assertEquals("stat.flow.orders.processed_events", MessageFormat.format(type.getStatisticId(), "orders"));
        assertEquals("12/min", type.getUnit().format(12L));
    }
}
