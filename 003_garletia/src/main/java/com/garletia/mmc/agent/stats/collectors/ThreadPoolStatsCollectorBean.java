package com.garletia.mmc.agent.stats.collectors;

import com.garletia.common.agent.stats.collectors.BaseStatsCollectorBean;
import com.garletia.mule.config.pool.MonitoredThreadFactory;
import com.garletia.mule.config.pool.MonitoredThreadPoolExecutor;

import java.util.Collection;

import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;

public class ThreadPoolStatsCollectorBean extends BaseStatsCollectorBean implements MuleContextAware {

    private MuleContext muleContext;

    @Override
    public void setMuleContext(MuleContext muleContext) {
        this.muleContext = muleContext;
    }

    @Override
    protected void collect() throws Exception {
        Collection<MonitoredThreadPoolExecutor> pools = muleContext.getRegistry().lookupObjects(MonitoredThreadPoolExecutor.class);
        for (MonitoredThreadPoolExecutor p : pools) {
            String statName = "stat.threadpool." + ((MonitoredThreadFactory) p.getThreadFactory()).getName();
            buildAbsoluteStats(statName + ".pool_size", p.getPoolSize());
            buildAbsoluteStats(statName + ".active_tasks", p.getActiveTasksCount());
        }
    }
}
