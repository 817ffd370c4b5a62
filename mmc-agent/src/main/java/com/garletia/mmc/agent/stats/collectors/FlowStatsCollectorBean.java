/*
 * Samples Mule application and flow statistics into named stats on each collect call. init must
 * run first, after the context is set, to record whether Mule runs standalone; otherwise the flag
 * stays false and only the injected context is sampled. In standalone mode every deployed
 * application that has a context is sampled, and its stat names carry the application name.
 * doCollect reads application totals, then per-flow numbers for each flow with statistics enabled,
 * adding service and SEDA pool numbers when the flow's statistics are of those types.
 */
package com.garletia.mmc.agent.stats.collectors;

import com.garletia.common.agent.stats.collectors.BaseStatsCollectorBean;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.mule.api.MuleContext;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.context.MuleContextAware;
import org.mule.management.stats.FlowConstructStatistics;
import org.mule.management.stats.SedaServiceStatistics;
import org.mule.management.stats.ServiceStatistics;
import org.mule.module.launcher.DeploymentService;
import org.mule.module.launcher.DeploymentServiceAware;
import org.mule.module.launcher.application.Application;

public class FlowStatsCollectorBean extends BaseStatsCollectorBean implements MuleContextAware, DeploymentServiceAware {

    private MuleContext muleContext;
    /**
     * Cached once by init instead of being read on every collect.
     */
    private boolean standaloneMode;
    private DeploymentService deploymentService;

    @Override
    public void setMuleContext(MuleContext muleContext) {
        this.muleContext = muleContext;
    }

    @Override
    public void setDeploymentService(DeploymentService deploymentService) {
        this.deploymentService = deploymentService;
    }

    public void init() {
        standaloneMode = muleContext.getConfiguration().isStandalone();
    }

    @Override
    public void collect() throws Exception {
        //If we aren't in standalone mode then we are just interested in the main app.
        //Otherwise collect stats from every running application
        if (!standaloneMode) {
            // Application is null here; the names built in doCollect only use it in standalone
            // mode.
            doCollect(null, muleContext);
        } else {
            // Iterates over a copy of the collection the deployment service returns.
            List<Application> applications = new LinkedList<Application>(deploymentService.getApplications());
            for (Application application : applications) {
                MuleContext context = application.getMuleContext();
                // Skips applications without a Mule context, which have nothing to sample.
                if (context == null) {
                    continue;
                }
                doCollect(application, context);
            }
        }
    }

    protected void doCollect(Application application, MuleContext context) throws InterruptedException {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        try {
            // Switches to the application's class loader while its statistics and registry are
            // read; the finally block restores the caller's loader.
            Thread.currentThread().setContextClassLoader(context.getExecutionClassLoader());

            FlowConstructStatistics appStatistics = context.getStatistics().getApplicationStatistics();

            // App-level names are not prefixed with the application name, so in standalone mode
            // every application reports under the same "app." names.
            buildDeltaStats("app.events", appStatistics.getTotalEventsReceived());
            buildDeltaStats("app.processing_time", appStatistics.getTotalProcessingTime());
            buildDeltaStats("app.execution_errors", appStatistics.getExecutionErrors());
            buildDeltaStats("app.fatal_errors", appStatistics.getFatalErrors());

            // Every flow construct in the registry is visited, but only those with statistics
            // enabled produce stats.
            Collection<FlowConstruct> flowConstructs = context.getRegistry().lookupObjects(FlowConstruct.class);

            for (FlowConstruct flowConstruct : flowConstructs) {
                FlowConstructStatistics stat = flowConstruct.getStatistics();

                if (!stat.isEnabled()) {
                    continue;
                }

                // In standalone mode application "orders" with flow "main" gives
                // "stat.flow.orders$main", which keeps flows of the same name in different
                // applications apart; otherwise it is "stat.flow.main".
                String statName = standaloneMode
                        ? String.format("stat.flow.%s$%s", application.getArtifactName(), stat.getName())
                        : String.format("stat.flow.%s", stat.getName());

                buildDeltaStats(statName + ".async_events", stat.getAsyncEventsReceived());
                buildDeltaStats(statName + ".sync_events", stat.getSyncEventsReceived());
                // Combined events are the sum of the async and sync counters read here.
                buildDeltaStats(statName + ".events", stat.getAsyncEventsReceived() + stat.getSyncEventsReceived());

                // Average, min and max are passed as current values through buildAbsoluteStats
                // instead of through buildDeltaStats.
                buildAbsoluteStats(statName + ".processing_time_average", stat.getAverageProcessingTime());
                buildAbsoluteStats(statName + ".processing_time_min", stat.getMinProcessingTime());
                buildAbsoluteStats(statName + ".processing_time_max", stat.getMaxProcessingTime());

                buildDeltaStats(statName + ".processing_time_total", stat.getTotalProcessingTime());

                buildDeltaStats(statName + ".processed_events", stat.getProcessedEvents());
                // The same processed-events counter feeds both the delta stat and the per-second
                // stat; the error counters below are handled the same way.
                buildPerSecondStats(statName + ".processed_events_per_second", stat.getProcessedEvents());

                buildDeltaStats(statName + ".exec_errors", stat.getExecutionErrors());
                buildPerSecondStats(statName + ".exec_errors_per_second", stat.getExecutionErrors());
                buildDeltaStats(statName + ".fatal_errors", stat.getFatalErrors());
                buildPerSecondStats(statName + ".fatal_errors_per_second", stat.getFatalErrors());

                // build service related stats
                if (stat instanceof ServiceStatistics) {
                    ServiceStatistics serviceStatistics = (ServiceStatistics) stat;

                    // Follows the flow naming rule with a "stat.service." prefix, for example
                    // "stat.service.orders$main".
                    String serviceStatName = standaloneMode
                            ? String.format("stat.service.%s$%s", application.getArtifactName(), serviceStatistics.getName())
                            : String.format("stat.service.%s", serviceStatistics.getName());

                    buildDeltaStats(serviceStatName + ".exec_events", serviceStatistics.getExecutedEvents());
                    buildDeltaStats(serviceStatName + ".exec_time", serviceStatistics.getTotalExecutionTime());
                    // Queued events are a current value, so they use buildAbsoluteStats.
                    buildAbsoluteStats(serviceStatName + ".queue_size", serviceStatistics.getQueuedEvents());

                    // SedaServiceStatistics extends ServiceStatistics here, so pool numbers are
                    // only added on top of the service stats above.
                    if (stat instanceof SedaServiceStatistics) {
                        SedaServiceStatistics sedaServiceStatistics = (SedaServiceStatistics) stat;
                        buildAbsoluteStats(serviceStatName + ".pool_size", sedaServiceStatistics.getComponentPoolSize());
                        buildAbsoluteStats(serviceStatName + ".pool_absolute_max_size", sedaServiceStatistics.getComponentPoolAbsoluteMaxSize());
                    }

                }
            }
        } finally {
            Thread.currentThread().setContextClassLoader(classLoader);
        }
    }
}
