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
 * Gives the collected statistics as chart datasets.
 */
public class ChartDatasetProvider {

    /** Parameter naming the statistic to chart; the provider name when absent. */
    public static final String STAT_PARAMETER = "sp";

    private StatsDataStore statsDataStore;

    public void setStatsDataStore(StatsDataStore statsDataStore) {
        this.statsDataStore = statsDataStore;
    }

    public Set<String> list() {
        return statsDataStore.getNames();
    }

    /**
     * A dataset of one series, named after the provider, holding the samples of the statistic.
     */
    public DefaultTableXYDataset getDataset(String providerName, Map<String, String> parameters) {
        String stat = parameters == null || parameters.get(STAT_PARAMETER) == null ? providerName : parameters.get(STAT_PARAMETER);
        XYSeries series = new XYSeries(providerName, true, false);
        for (XYDataItem item : statsDataStore.getSamples(stat)) {
            series.addOrUpdate(item.getX(), item.getY());
        }
        DefaultTableXYDataset dataset = new DefaultTableXYDataset();
        dataset.addSeries(series);
        return dataset;
    }

    /**
     * The latest value of each named statistic that has one.
     */
    public Map<String, Long> getRecentValues(List<String> datasets) {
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
