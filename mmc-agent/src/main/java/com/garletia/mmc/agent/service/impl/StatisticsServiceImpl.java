/*
 * Serves chart datasets by delegating to a ChartDatasetProvider, and builds an overview of
 * application-wide and per-flow statistics. getStatisticsOverview fetches four application
 * datasets by fixed name, then four datasets for each flow that flowService returns, naming them
 * from the flow's id. Each of these datasets is requested through the private getDataset(String),
 * which passes the same name as the provider name and as the "sp" parameter.
 */
package com.garletia.mmc.agent.service.impl;

import com.garletia.common.agent.stats.providers.ChartDatasetProvider;
import com.garletia.mmc.agent.v3.dto.ApplicationStatistics;
import com.garletia.mmc.agent.v3.dto.FlowInfo;
import com.garletia.mmc.agent.v3.dto.FlowStatistics;
import com.garletia.mmc.agent.v3.service.FlowService;
import com.garletia.mmc.agent.v3.service.StatisticsService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jfree.data.xy.DefaultTableXYDataset;

public class StatisticsServiceImpl extends AbstractService implements StatisticsService {

    private ChartDatasetProvider chartDatasetProvider;
    private FlowService flowService;

    public ChartDatasetProvider getChartDatasetProvider() {
        return chartDatasetProvider;
    }

    public void setChartDatasetProvider(ChartDatasetProvider chartDatasetProvider) {
        this.chartDatasetProvider = chartDatasetProvider;
    }

    public Set<String> list() {
        return chartDatasetProvider.list();
    }

    public DefaultTableXYDataset getDataset(String providerName, Map<String, String> parameters) {
        return chartDatasetProvider.getDataset(providerName, parameters);
    }

    public Map<String, Long> getRecentValues(List<String> datasets) {
        return chartDatasetProvider.getRecentValues(datasets);
    }

    public ApplicationStatistics getStatisticsOverview() {
        ApplicationStatistics statistics = new ApplicationStatistics();

        statistics.setEvents(getDataset("app.events"));
        statistics.setProcessingTime(getDataset("app.processing_time"));
        statistics.setFatalErrors(getDataset("app.fatal_errors"));
        statistics.setExecutionErrors(getDataset("app.execution_errors"));
        
        List<FlowStatistics> statList = new ArrayList<FlowStatistics>();
        for (FlowInfo flow : flowService.getFlows()) {
        	// A flow inside an application is keyed as application$name, so application "orders"
        	// with flow "main" gives "orders$main" and the dataset "stat.flow.orders$main.events";
        	// without an application the bare flow name is used.
        	String flowId = flow.getFlowId().getApplication() != null ? flow.getFlowId().getApplication() + "$" + flow.getFlowId().getName() 
        																	:	flow.getFlowId().getName();
        	
        	FlowStatistics flowStatistics = new FlowStatistics();
        	flowStatistics.setEvents(getDataset("stat.flow." + flowId + ".events"));
        	flowStatistics.setProcessingTime(getDataset("stat.flow." + flowId + ".processing_time_total"));
        	flowStatistics.setExecutionErrors(getDataset("stat.flow." + flowId + ".exec_errors"));
        	flowStatistics.setFatalErrors(getDataset("stat.flow." + flowId + ".fatal_errors"));
        	// Entries are added in the order flowService returns the flows.
        	statList.add(flowStatistics);
        }
        statistics.setFlowStatistics(statList);
       
        return statistics;
    }

    private DefaultTableXYDataset getDataset(String name) {
    	Map<String, String> params = new HashMap<String, String>();
    	// The provider gets the dataset name twice: as the provider name below and as the "sp"
    	// parameter.
    	params.put("sp", name);
    	return getDataset(name, params);
    }
    
    public void setFlowService(FlowService flowService) {
        this.flowService = flowService;
    }
}
