/*
 * Records the size and active task count of every MonitoredThreadPoolExecutor in the Mule
 * registry. Unlike the flow collector, it checks standalone mode on each collect call instead of
 * caching it, and in standalone mode it walks every deployed application that has a context. Stat
 * names carry no application name, so two pools whose factories share a name, even in different
 * applications, feed the same stat names.
 */
package com.garletia.mmc.agent.stats.collectors;

import com.garletia.common.agent.stats.collectors.BaseStatsCollectorBean;
import com.garletia.mule.config.pool.MonitoredThreadFactory;
import com.garletia.mule.config.pool.MonitoredThreadPoolExecutor;

import java.util.Collection;

import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.module.launcher.DeploymentService;
import org.mule.module.launcher.DeploymentServiceAware;
import org.mule.module.launcher.application.Application;

public class ThreadPoolStatsCollectorBean extends BaseStatsCollectorBean implements MuleContextAware, DeploymentServiceAware {

    private MuleContext muleContext;
    private DeploymentService deploymentService;

    @Override
    public void setMuleContext(MuleContext muleContext) {
        this.muleContext = muleContext;
    }

    @Override
    public void setDeploymentService(DeploymentService deploymentService) {
        this.deploymentService = deploymentService;
    }

    @Override
    protected void collect() throws Exception {
        // a standalone server's thread pools are those of its applications (as PoolServiceImpl lists them)
        if (!muleContext.getConfiguration().isStandalone()) {
            collect(muleContext);
        } else {
            for (Application application : deploymentService.getApplications()) {
                // Applications without a context are skipped.
                if (application.getMuleContext() != null) {
                    collect(application.getMuleContext());
                }
            }
        }
    }

    private void collect(MuleContext context) {
        Collection<MonitoredThreadPoolExecutor> pools = context.getRegistry().lookupObjects(MonitoredThreadPoolExecutor.class);
        for (MonitoredThreadPoolExecutor p : pools) {
            // Every pool's thread factory must be a MonitoredThreadFactory or the cast fails; a
            // factory named "http" gives "stat.threadpool.http.pool_size" and
            // "stat.threadpool.http.active_tasks".
            String statName = "stat.threadpool." + ((MonitoredThreadFactory) p.getThreadFactory()).getName();
            buildAbsoluteStats(statName + ".pool_size", p.getPoolSize());
            buildAbsoluteStats(statName + ".active_tasks", p.getActiveTasksCount());
        }
    }
}
