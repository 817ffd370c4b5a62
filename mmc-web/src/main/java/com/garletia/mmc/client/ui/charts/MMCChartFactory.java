/*
 * Turns a stored ChartDefinition into the MMC chart image and the config renderer that edits it,
 * choosing by the definition's type id and handing any unknown type to the base factory. Flow and
 * service charts share one path: the server id becomes a stand-alone or cluster MuleTargetId, and
 * the application.name and flow.name configuration values become a FlowId. Thread pool charts take
 * the raw server id and the thread.pool value instead.
 */
package com.garletia.mmc.client.ui.charts;

import com.garletia.mmc.FlowId;
import com.garletia.mmc.MuleTargetId;
import com.garletia.mmc.client.MmcModule;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.ui.charts.config.BaseFlowChartConfigRenderer;
import com.garletia.mmc.client.ui.charts.config.BaseServiceChartConfigRenderer;
import com.garletia.mmc.client.ui.charts.config.ThreadPoolSizeChartConfigRenderer;

import org.mule.galaxy.ee.common.charts.AbstractChartFactory;
import org.mule.galaxy.ee.common.charts.AbstractChartImage;
import org.mule.galaxy.ee.common.charts.config.ConfigurableChartRenderer;
import org.mule.galaxy.ee.common.dto.ChartDefinition;

public class MMCChartFactory extends AbstractChartFactory {
    /**
     * Taken from the module once and passed to every MMC config renderer created below.
     */
    private final RemoteMmcServiceAsync mmcService;
    
    public MMCChartFactory(MmcModule mmcModule){
        super(mmcModule);
        mmcService = mmcModule.getServerService();
    }

    @Override
    public AbstractChartImage createChartImageBase(ChartDefinition chartDefinition, String serverId) {
        String type = chartDefinition.getType();
        // Stand-alone is the default; only a cluster destination switches it, which later makes
        // AbstractFlowChartImage add aggregation to the URL.
        MuleTargetId muleTargetId = MuleTargetId.standAloneInstance(serverId);
        if (chartDefinition.getServerTypeDestination().isCluster() ){
            muleTargetId = MuleTargetId.clusterInstance(serverId);
        }
        
        // Built before the type is known, so it is also created for thread pool and base-factory
        // types that ignore it.
        FlowId flowId = new FlowId(chartDefinition.getConfiguration().get("application.name"), 
                                   chartDefinition.getConfiguration().get("flow.name"));
        
        if (type.equals(MMCChartDefinitionTypes.FLOW_EVENTS_CHART.getId())) {
            return new FlowEventsChart(muleTargetId, flowId);
        } else if (type.equals(MMCChartDefinitionTypes.FLOW_ERRORS_CHART.getId())) {
            return new FlowErrorsChart(muleTargetId, flowId);
        } else if (type.equals(MMCChartDefinitionTypes.FLOW_PROCESSING_TIME_CHART.getId())) {
            return new FlowProcessingTimeChart(muleTargetId, flowId);
        } else if (type.equals(MMCChartDefinitionTypes.SERVICE_EXEC_TIME_CHART.getId())) {
            return new ServiceExecTimeChart(muleTargetId, flowId);
        } else if (type.equals(MMCChartDefinitionTypes.SERVICE_QUEUE_CHART.getId())) {
            return new ServiceQueueChart(muleTargetId, flowId);
        } else if (type.equals(MMCChartDefinitionTypes.SERVICE_QUEUE_TIME_CHART.getId())) {
            // Queue time definitions are drawn by ServiceQueueSizeChart, whose provider is
            // service_queue_size.
            return new ServiceQueueSizeChart(muleTargetId, flowId);
        } else if (type.equals(MMCChartDefinitionTypes.THREAD_POOL_SIZE_CHART.getId())) {
            // This chart extends AbstractChartImage directly, so the cluster aggregation in
            // AbstractFlowChartImage does not apply to it.
            return new ThreadPoolSizeChart(serverId, chartDefinition.getConfiguration().get("thread.pool"));
        } else {
            return super.createChartImageBase(chartDefinition, serverId);
        }
    }
    
    @Override
    protected ConfigurableChartRenderer createChartConfigRendererBase(ChartDefinition chartInfo) {
        String type = chartInfo.getType();
        if (type.equals(MMCChartDefinitionTypes.SERVICE_EXEC_TIME_CHART.getId()) || 
            type.equals(MMCChartDefinitionTypes.SERVICE_QUEUE_TIME_CHART.getId())) {
            return new BaseServiceChartConfigRenderer(mmcService, chartInfo);
        } else if(type.equals(MMCChartDefinitionTypes.FLOW_PROCESSING_TIME_CHART.getId())){
            return new BaseFlowChartConfigRenderer(mmcService, chartInfo);
        } else if(type.equals(MMCChartDefinitionTypes.FLOW_ERRORS_CHART.getId()) || 
            type.equals(MMCChartDefinitionTypes.FLOW_EVENTS_CHART.getId())){
            return new BaseFlowChartConfigRenderer(mmcService, chartInfo);
        } else if(type.equals(MMCChartDefinitionTypes.SERVICE_QUEUE_CHART.getId())){
            return new BaseServiceChartConfigRenderer(mmcService, chartInfo);
        } else if(type.equals(MMCChartDefinitionTypes.THREAD_POOL_SIZE_CHART.getId())){
            return new ThreadPoolSizeChartConfigRenderer(mmcService, chartInfo);
        } else {
            return super.createChartConfigRendererBase(chartInfo);
        }
    }
}
