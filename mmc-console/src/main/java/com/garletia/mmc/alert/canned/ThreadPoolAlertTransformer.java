/*
 * Turns a thread-pool alert definition into one watch that relates a named pool's active task
 * count to a percentage of that pool's maximum active threads. The pool name and percentage come
 * from the definition properties and are spliced into registry expressions with MessageFormat.
 */
package com.garletia.mmc.alert.canned;

import com.garletia.common.agent.alert.Severity;
import com.garletia.common.agent.alert.WatchInfo;
import com.garletia.common.agent.sla.MuleSLA;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.Transformer;
import com.garletia.mmc.AlertDefinitionTypes;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class ThreadPoolAlertTransformer implements Transformer<AlertDefinition, MuleSLA> {

    @Override
    public List<WatchInfo<MuleSLA>> transform(AlertDefinition def) {
        if (!def.getType().equals(AlertDefinitionTypes.THREAD_POOL.getId())) {
            throw new IllegalArgumentException(def.getType());
        }
        final Map<String, String> props = def.getProperties();

        final MuleSLA sla = new MuleSLA();
        // Missing keys give null here rather than an exception.
        final String poolName = MapUtils.getString(props, "threadpool.name", null);
        final Integer threshold = MapUtils.getInteger(props, "usage.ratio.percent", null);
        // A missing batch.size defaults to a dampening batch size of 1.
        final Long batchSize = MapUtils.getLong(props, "batch.size", 1L);;
        sla.setDampeningBatchSize(batchSize);
        sla.setFireOnce(def.isFireOnce());
        // The pool name is appended to the description, e.g. "High load (main)" for pool main.
        sla.setDescription(String.format("%s (%s)", def.getDescription(), poolName));
        sla.setId(def.getName());
        sla.setSeverity(Severity.valueOf(def.getSeverity().toString()));
        sla.setApplicationName(props.get("application.name"));

        // Doubled single quotes are MessageFormat's escape for one literal quote, so pool main
        // yields registry.'threadpool.main'.
        sla.setTargetObjectExpression(MessageFormat.format("registry.''threadpool.{0}''", poolName));
        // The high expression below scales the pool's maxThreadsActive by the percentage: with
        // maxThreadsActive 20 and usage.ratio.percent 80 it evaluates to 20 * 80 / 100 = 16.
        sla.setTargetValueExpression("payload.activeTasksCount");

        // threshold is a percentage of the pool's maximum active threads
        sla.setHighExpression(MessageFormat.format("(registry.''threadpool.{0}''.threadingProfile.maxThreadsActive * {1} / 100) as Integer", poolName, threshold));

        final WatchInfo<MuleSLA> watch = new WatchInfo<MuleSLA>("canned.alert.type.threadPool");
        watch.setSLA(sla);
        
        // period.ms is optional; without it the watch keeps whatever period it starts with.
        final Long periodMs = MapUtils.getLong(props, "period.ms", null);
        if (periodMs != null) {
            watch.setPeriodMs(periodMs);
        }
        
        return Collections.singletonList(watch);
    }

}
