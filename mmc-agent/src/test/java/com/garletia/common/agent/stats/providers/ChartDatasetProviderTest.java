/*
 * Tests the agent's statistics path from end to end. A flow statistics collector samples a running
 * example application into a shared StatsDataStore, ChartDatasetProvider turns that store into a
 * chart dataset, and StatisticsServiceImpl's overview shows the same data for a stubbed flow list.
 * A second test writes a sample through a file-backed persister on destroy and reads it into a new
 * store after afterPropertiesSet.
 */
package com.garletia.common.agent.stats.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garletia.common.agent.stats.model.FileBasedStatsPersister;
import com.garletia.common.agent.stats.model.StatsDataStore;
import com.garletia.mmc.agent.service.impl.StatisticsServiceImpl;
import com.garletia.mmc.agent.stats.collectors.FlowStatsCollectorBean;
import com.garletia.mmc.agent.v3.dto.FlowId;
import com.garletia.mmc.agent.v3.dto.FlowInfo;
import com.garletia.mmc.agent.v3.dto.SimpleFlowInfo;
import com.garletia.mmc.agent.v3.service.FlowService;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;

import org.jfree.data.xy.DefaultTableXYDataset;
import org.junit.Test;
import org.mule.launcher.RuntimeDeploymentService;
import org.mule.launcher.example.ExampleApplication;

/**
 * The console's flow events chart (provider {@code flow_events}, series parameter {@code <application>$<flow>})
 * draws what the flow statistics collector records for the example application's {@code orders} flow, as does
 * the statistics overview; the samples are kept in a file across a restart.
 */
public class ChartDatasetProviderTest {

    @Test
    public void flowEventsChartDrawsTheCollectedEventsOfTheFlow() throws Exception {
        // The example application really runs, so the collector samples actual flow events; the
        // finally block stops it even when an assertion fails.
        RuntimeDeploymentService deployments = new RuntimeDeploymentService();
        deployments.addApplication(ExampleApplication.create());
        deployments.start();
        try {
            StatsDataStore store = new StatsDataStore();
            FlowStatsCollectorBean collector = new FlowStatsCollectorBean();
            collector.setStatsDataStore(store);
            collector.setDeploymentService(deployments);
            collector.setMuleContext(deployments.getApplications().get(0).getMuleContext());
            collector.init();
            ChartDatasetProvider provider = new ChartDatasetProvider();
            // Collector and provider share one store, so the provider reads exactly what collect
            // records.
            provider.setStatsDataStore(store);

            // events are counted from the second sample on, each sample those since the one before; orders polls every second
            collector.collect();
            // At one poll per second, 2.5 seconds leaves room for about two events between the
            // samples, so the first value is above zero.
            Thread.sleep(2500);
            collector.collect();

            DefaultTableXYDataset dataset = provider.getDataset("flow_events", Collections.singletonMap("sp", "example$orders"));
            assertEquals(2, dataset.getSeriesCount());
            assertEquals("Async", dataset.getSeriesKey(0));
            assertEquals("Sync", dataset.getSeriesKey(1));
            // There is one item per series because the first collect only sets the baseline.
            assertEquals(1, dataset.getItemCount());
            assertTrue(dataset.getYValue(0, 0) > 0);

            final FlowInfo orders = new SimpleFlowInfo();
            orders.setFlowId(new FlowId("example", "orders"));
            StatisticsServiceImpl statistics = new StatisticsServiceImpl();
            statistics.setChartDatasetProvider(provider);
            // The proxy answers every FlowService call with the single orders flow, so the
            // overview holds exactly one flow.
            statistics.setFlowService((FlowService) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {FlowService.class}, (proxy, method, args) -> Collections.singletonList(orders)));
            assertTrue(statistics.getStatisticsOverview().getFlowStatistics().get(0).getEvents().getYValue(0, 0) > 0);
        } finally {
            deployments.stop();
        }
    }

    @Test
    public void samplesAreKeptAcrossARestart() throws Exception {
        FileBasedStatsPersister persister = new FileBasedStatsPersister();
        persister.setStoragePath(Files.createTempDirectory("stats").toString());
        StatsDataStore store = new StatsDataStore();
        store.setPersister(persister);
        store.addValue("memory", 1000L, 42L);
        // destroy hands the store to the persister; without it the new store would find no memory
        // sample.
        store.destroy();

        StatsDataStore restarted = new StatsDataStore();
        restarted.setPersister(persister);
        // afterPropertiesSet reads back from the persister, so the recent memory value is again
        // 42.
        restarted.afterPropertiesSet();
        assertEquals(Long.valueOf(42), restarted.getRecentValue("memory"));
    }
}
