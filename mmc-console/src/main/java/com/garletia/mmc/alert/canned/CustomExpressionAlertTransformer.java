/*
 * Turns a custom-expression alert definition into one watch whose SLA carries the target-object,
 * target-value and threshold expressions taken from the definition's properties. transform rejects
 * any other definition type, fills the SLA from the definition and its property map, wraps it in a
 * watch and returns a one-element list.
 */
package com.garletia.mmc.alert.canned;

import com.garletia.common.agent.alert.Severity;
import com.garletia.common.agent.alert.WatchInfo;
import com.garletia.common.agent.sla.MuleSLA;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.Transformer;
import com.garletia.mmc.AlertDefinitionTypes;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class CustomExpressionAlertTransformer implements Transformer<AlertDefinition, MuleSLA> {

    @Override
    public List<WatchInfo<MuleSLA>> transform(AlertDefinition def) {
        // Only the custom-expression id is accepted; any other type throws with that type as the
        // message.
        if (!def.getType().equals(AlertDefinitionTypes.CUSTOM_EXPRESSION.getId())) {
            throw new IllegalArgumentException(def.getType().toString());
        }
        final Map<String, String> props = def.getProperties();

        final MuleSLA sla = new MuleSLA();

        // A missing batch.size key falls back to a dampening batch size of 1.
        sla.setDampeningBatchSize(MapUtils.getLong(props, "batch.size", 1L));
        sla.setFireOnce(def.isFireOnce());
        sla.setDescription(def.getDescription());
        sla.setId(def.getName());
        sla.setApplicationName(props.get("application.name"));
        sla.setSeverity(Severity.valueOf(def.getSeverity().toString()));

        // The three expressions are copied verbatim; a missing key leaves that expression null.
        sla.setTargetObjectExpression(props.get("expression.target-object"));
        sla.setTargetValueExpression(props.get("expression.target.value-expression"));
        sla.setHighExpression(props.get("expression.threshold-expression"));

        final WatchInfo<MuleSLA> watch = new WatchInfo<MuleSLA>("canned.alert.type.custom");
        watch.setSLA(sla);

        // period.ms is optional; without it the watch keeps whatever period it starts with.
        final Long periodMs = MapUtils.getLong(props, "period.ms", null);
        if (periodMs != null) {
            watch.setPeriodMs(periodMs);
        }
        
        return Collections.singletonList(watch);
    }

}
