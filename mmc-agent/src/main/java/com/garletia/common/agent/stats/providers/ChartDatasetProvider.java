package com.garletia.common.agent.stats.providers;

import com.garletia.common.agent.stats.model.StatsDataStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

/**
 * Gives the collected statistics as chart datasets. The providers that the console's charts name draw the series
 * their legend names, from the statistics of the flow, service or thread pool of the series parameter; any other
 * provider draws the statistic of that name.
 */
public class ChartDatasetProvider {

    /** Parameter naming the flow, service or thread pool of a provider's series, or the statistic to chart. */
    public static final String STAT_PARAMETER = "sp";

    /** For each provider, its series: name, then statistic ({0}: the series parameter), as the collectors record it. */
    private static final Map<String, String[]> PROVIDERS = new HashMap<String, String[]>();

    static {
        // Each array alternates series name and statistic pattern, so its length must stay even:
        // getDataset reads it two entries at a time.
        PROVIDERS.put("flow_events", new String[] {"Async", "stat.flow.{0}.async_events", "Sync", "stat.flow.{0}.sync_events"});
        PROVIDERS.put("flow_processed_events", new String[] {"Processed", "stat.flow.{0}.processed_events"});
        PROVIDERS.put("flow_errors", new String[] {"Execution Errors", "stat.flow.{0}.exec_errors",
                                                   "Fatal Errors", "stat.flow.{0}.fatal_errors"});
        PROVIDERS.put("flow_processing_time", new String[] {"Average", "stat.flow.{0}.processing_time_average",
                                                            "Min", "stat.flow.{0}.processing_time_min",
                                                            "Max", "stat.flow.{0}.processing_time_max"});
        PROVIDERS.put("flow_processing_time_total", new String[] {"Total Processing time", "stat.flow.{0}.processing_time_total"});
        PROVIDERS.put("service", new String[] {"Queue size", "stat.service.{0}.queue_size",
                                               "Executed events", "stat.service.{0}.exec_events"});
        PROVIDERS.put("service_queue_size", new String[] {"Queue Size", "stat.service.{0}.queue_size"});
        PROVIDERS.put("service_exec_time", new String[] {"Processing Time", "stat.service.{0}.exec_time"});
        PROVIDERS.put("service_pool_size", new String[] {"Size", "stat.service.{0}.pool_size",
                                                         "Absolute Max size", "stat.service.{0}.pool_absolute_max_size"});
        PROVIDERS.put("threadpool_size", new String[] {"Active Tasks", "stat.threadpool.{0}.active_tasks",
                                                       "Current Size", "stat.threadpool.{0}.pool_size"});
    }

    private StatsDataStore statsDataStore;

    public void setStatsDataStore(StatsDataStore statsDataStore) {
        this.statsDataStore = statsDataStore;
    }

    public Set<String> list() {
        return statsDataStore.getNames();
    }

    /**
     * The provider's series, or else one series, named after the provider, holding the samples of the statistic.
     */
    public DefaultTableXYDataset getDataset(String providerName, Map<String, String> parameters) {
        // With no parameters, or no "sp" entry, there is nothing to put in the patterns, and the
        // provider name itself is charted as a statistic.
        String parameter = parameters == null ? null : parameters.get(STAT_PARAMETER);
        DefaultTableXYDataset dataset = new DefaultTableXYDataset();
        String[] series = PROVIDERS.get(providerName);
        if (series == null || parameter == null) {
            // An unknown provider charts the statistic named by its parameter. A known provider
            // without a parameter charts the statistic named after the provider.
            dataset.addSeries(series(providerName, parameter == null ? providerName : parameter));
        } else {
            for (int i = 0; i < series.length; i += 2) {
                // For example, "flow_events" with sp "orders" gives series "Async" from
                // stat.flow.orders.async_events and "Sync" from stat.flow.orders.sync_events.
                dataset.addSeries(series(series[i], series[i + 1].replace("{0}", parameter)));
            }
        }
        return dataset;
    }

    private XYSeries series(String name, String stat) {
        // DefaultTableXYDataset accepts only series that forbid duplicate x values. Samples are
        // kept sorted by x, and a sample at an x already present replaces the earlier one.
        XYSeries series = new XYSeries(name, true, false);
        for (XYDataItem item : statsDataStore.getSamples(stat)) {
            series.addOrUpdate(item.getX(), item.getY());
        }
        return series;
    }

    /**
     * The latest value of each named statistic that has one.
     */
    public Map<String, Long> getRecentValues(List<String> datasets) {
        // Statistics with no recent value are left out, so the map can hold fewer entries than the
        // list. A null list throws.
        Map<String, Long> values = new HashMap<String, Long>();
        for (String name : datasets) {
            Long value = statsDataStore.getRecentValue(name);
            if (value != null) {
                values.put(name, value);
            }
        }
        return values;
    }
}
