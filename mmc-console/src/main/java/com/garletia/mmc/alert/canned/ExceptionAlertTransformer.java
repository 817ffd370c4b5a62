/*
 * Turns an exception alert definition into one watch for exception alerts. Its SLA carries the
 * subscribed exception type as a property instead of expressions. Unlike the other transformers
 * here, it sets no dampening batch size, fire-once flag or period.
 */
package com.garletia.mmc.alert.canned;

import com.garletia.common.agent.alert.Severity;
import com.garletia.common.agent.alert.WatchInfo;
import com.garletia.common.agent.sla.MuleSLA;
import com.garletia.common.agent.sla.SLA;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.Transformer;
import com.garletia.mmc.AlertDefinitionTypes;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ExceptionAlertTransformer implements Transformer<AlertDefinition, SLA> {

    @Override
    public List<WatchInfo<SLA>> transform(AlertDefinition def) {
        // The constant is compared first, so a null definition type also lands in the
        // IllegalArgumentException rather than a NullPointerException.
        if (!AlertDefinitionTypes.EXCEPTION.getId().equals(def.getType())) {
            throw new IllegalArgumentException(def.getType());
        }

        final Map<String, String> props = def.getProperties();

        final MuleSLA sla = new MuleSLA();

        sla.setDescription(def.getDescription());
        sla.setId(def.getName());
        sla.setApplicationName(props.get("application.name"));
        sla.setSeverity(Severity.valueOf(def.getSeverity().toString()));
        // The exception.type property is stored under the subscription key; a missing key stores
        // null.
        sla.setProperty("canned.alert.type.exception.subscription", props.get("exception.type"));

        final WatchInfo<SLA> watch = new WatchInfo<SLA>("canned.alert.type.exception");
        watch.setSLA(sla);

        return Collections.singletonList(watch);
    }

}
