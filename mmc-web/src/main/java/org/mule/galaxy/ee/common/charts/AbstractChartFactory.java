/*
 * Creates chart images and chart configuration renderers from chart definitions. createChartImage
 * chooses between a per-server image and an aggregate image, and both paths end in createImage.
 * createImage builds a memory usage chart for the JVM memory type and a MetricChart for every
 * other type. Renderers are made by the overridable createChartConfigRendererBase, and then the
 * module's chart definition types are set on the result. The aggregate variant also requires a
 * renderer that can aggregate and turns that support on.
 */
package org.mule.galaxy.ee.common.charts;

import com.garletia.mmc.client.MmcModule;

import org.mule.galaxy.ee.common.charts.config.BaseChartTypeConfigRenderer;
import org.mule.galaxy.ee.common.charts.config.ChartConfigurationFactory;
import org.mule.galaxy.ee.common.charts.config.ConfigurableAggregateChartRenderer;
import org.mule.galaxy.ee.common.charts.config.ConfigurableChartRenderer;
import org.mule.galaxy.ee.common.charts.config.GenericChartConfigRenderer;
import org.mule.galaxy.ee.common.charts.config.JMXAttributeChartConfigRenderer;
import org.mule.galaxy.ee.common.charts.config.MemoryUsageChartConfigRenderer;
import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;

/**
 * Makes the images and configuration renderers of the chart types every console has (memory usage, JMX
 * attribute, any other statistic by its provider); subclasses add their own types by overriding the *Base
 * methods and falling back on these.
 */
public abstract class AbstractChartFactory implements ChartImageFactory, ChartConfigurationFactory {

    /**
     * The module supplies the server and statistics services, and the chart definition types that
     * every renderer is given.
     */
    private final MmcModule module;

    protected AbstractChartFactory(MmcModule module) {
        this.module = module;
    }

    protected MmcModule getModule() {
        return module;
    }

    /**
     * A chart of a server or cluster is drawn for it; a chart over a group (or all servers) aggregates the
     * servers the chart definition names, by the chart's id.
     */
    public AbstractChartImage createChartImage(ChartDefinition chartDefinition, String serverId) {
        ServerTypeDestination destination = chartDefinition.getServerTypeDestination();
        // Only a null server id with a non-cluster destination takes the aggregate path, passing
        // the chart's id. A given server id, a cluster destination or a missing destination goes
        // through createChartImageBase.
        if (serverId == null && destination != null && !destination.isCluster()) {
            return createAggregateChartImage(chartDefinition, chartDefinition.getId());
        }
        return createChartImageBase(chartDefinition, serverId);
    }

    public AbstractChartImage createChartImageBase(ChartDefinition chartDefinition, String serverId) {
        // With a cluster destination the image is marked aggregate, so the id is sent as the
        // aggregate parameter instead of serverId.
        boolean cluster = chartDefinition.getServerTypeDestination() != null
            && chartDefinition.getServerTypeDestination().isCluster();
        return createImage(chartDefinition, serverId, cluster);
    }

    protected AbstractChartImage createAggregateChartImage(ChartDefinition chartDefinition, String chartId) {
        // Here the id is the chart's id, not a server's, and the aggregate flag is always set.
        return createImage(chartDefinition, chartId, true);
    }

    private AbstractChartImage createImage(ChartDefinition chartDefinition, String id, boolean aggregate) {
        // Type ids are compared as strings. Any other type, including null, becomes a MetricChart.
        if (ChartDefinitionTypes.JVM_MEMORY_USAGE_CHART.getId().equals(chartDefinition.getType())) {
            String pool = config(chartDefinition, ChartDefinition.MEMORY_POOL_NAME);
            String max = config(chartDefinition, ChartDefinition.MAX_MEMORY);
            Long maxMemory = null;
            // An empty, missing or non-numeric maximum stays null; for example, "abc" is caught
            // and gives null. The memory chart then sends no y maximum.
            if (max != null && max.length() > 0) {
                try {
                    maxMemory = Long.valueOf(max);
                } catch (NumberFormatException e) {
                    maxMemory = null;
                }
            }
            // Without a configured pool, the chart shows the "Total" pool.
            return new MemoryUsageChart(id, aggregate, pool == null ? "Total" : pool, maxMemory);
        }
        return new MetricChart(id, aggregate, chartDefinition);
    }

    private static String config(ChartDefinition chartDefinition, String key) {
        // A definition with no configuration map reads as if every key were missing.
        return chartDefinition.getConfiguration() == null ? null : chartDefinition.getConfiguration().get(key);
    }

    public ConfigurableChartRenderer createChartConfigRenderer(ChartDefinition chartDefinition) {
        ConfigurableChartRenderer renderer = createChartConfigRendererBase(chartDefinition);
        // The types are set here rather than in the Base method, so renderers made by a subclass
        // override get them too.
        renderer.setChartDefinitionTypes(module.getChartDefinitionTypes());
        return renderer;
    }

    public ConfigurableAggregateChartRenderer createAggregateChartConfigRenderer(ChartDefinition chartDefinition) {
        ConfigurableChartRenderer renderer = createChartConfigRenderer(chartDefinition);
        // A renderer that does not implement the aggregate interface fails with an
        // IllegalArgumentException that names the chart type.
        if (!(renderer instanceof ConfigurableAggregateChartRenderer)) {
            throw new IllegalArgumentException("Charts of type " + chartDefinition.getType()
                + " cannot aggregate several servers.");
        }
        // Aggregate support is switched on only for renderers built on
        // BaseChartTypeConfigRenderer. Other aggregate renderers are returned as they are.
        if (renderer instanceof BaseChartTypeConfigRenderer) {
            ((BaseChartTypeConfigRenderer) renderer).setEnableAggregateSupport(true);
        }
        return (ConfigurableAggregateChartRenderer) renderer;
    }

    protected ConfigurableChartRenderer createChartConfigRendererBase(ChartDefinition chartDefinition) {
        String type = chartDefinition.getType();
        if (ChartDefinitionTypes.JVM_MEMORY_USAGE_CHART.getId().equals(type)) {
            return new MemoryUsageChartConfigRenderer(module.getServerService(), chartDefinition);
        } else if (ChartDefinitionTypes.JMX_ATTRIBUTE_CHART.getId().equals(type)) {
            return new JMXAttributeChartConfigRenderer(module.getServerService(), chartDefinition);
        }
        // Any other type, including null, gets the generic renderer, which is also given the
        // statistics service.
        return new GenericChartConfigRenderer(module.getServerService(), module.getStatisticsService(),
            chartDefinition);
    }

    /**
     * A chart of the statistic a chart definition names: its metric, or else the provider of its configuration
     * (a JMX attribute chart: the collector named by the chart's id).
     */
    private static class MetricChart extends AbstractChartImage {

        private final ChartDefinition chartDefinition;

        MetricChart(String id, boolean aggregate, ChartDefinition chartDefinition) {
            super(id, aggregate);
            this.chartDefinition = chartDefinition;
        }

        @Override
        protected ChartBuilder urlBuilder() {
            // currentSize adds a size only once the image has been laid out, and the legend is
            // always turned off.
            ChartBuilder result = super.urlBuilder().currentSize().noLegend().provider(provider());
            ChartDefinition.Unit unit = chartDefinition.getUnit();
            // A unit other than bytes, milliseconds or percent, or no unit, sends no y range type.
            if (ChartDefinition.Unit.BYTES.equals(unit)) {
                result.yRangeType("memory");
            } else if (ChartDefinition.Unit.MILLISECONDS.equals(unit)) {
                result.yRangeType("time");
            } else if (ChartDefinition.Unit.PERCENT.equals(unit)) {
                result.yRangeType("percentage");
            }
            return result;
        }

        private String provider() {
            // A JMX attribute chart is read from the collector named by its id. Other charts use
            // the metric first, then the configured provider name, which may be null.
            if (ChartDefinitionTypes.JMX_ATTRIBUTE_CHART.getId().equals(chartDefinition.getType())) {
                return chartDefinition.getId();
            }
            if (chartDefinition.getMetric() != null) {
                return chartDefinition.getMetric();
            }
            return config(chartDefinition, ChartDefinition.PROVIDER_NAME);
        }

        public String getToolTipText() {
            return chartDefinition.getName();
        }
    }
}
