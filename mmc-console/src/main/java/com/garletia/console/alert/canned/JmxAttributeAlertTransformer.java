/*
 * Turns a JMX attribute alert definition into a single threshold watch. The watch's type is the
 * definition's own type, so this transformer serves any definition type passed to it.
 */
package com.garletia.console.alert.canned;

import com.garletia.common.agent.alert.Severity;
import com.garletia.common.agent.alert.WatchInfo;
import com.garletia.common.agent.sla.ThresholdSLA;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.Transformer;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class JmxAttributeAlertTransformer implements Transformer<AlertDefinition, ThresholdSLA> {

	@Override
	public List<WatchInfo<ThresholdSLA>> transform(AlertDefinition def) {
		
		Map<String, String> props = def.getProperties();
		ThresholdSLA sla = new ThresholdSLA();
		sla.setDescription(def.getDescription());
		sla.setId(def.getName());
		sla.setSeverity(Severity.valueOf(def.getSeverity().toString()));
		// All definition properties are copied into the SLA before the threshold is set.
		// Subclasses can override configureSLA to copy a narrower set.
		configureSLA(props, sla);
		// The threshold is passed on as the raw string from jmx.threshold, without parsing.
		sla.setThreshold(props.get("jmx.threshold"));
		sla.setFireOnce(true);
		WatchInfo<ThresholdSLA> watch = new WatchInfo<ThresholdSLA>(def.getType());
		watch.setSLA(sla);

		// A missing period.ms leaves the watch's default period unchanged.
		Long periodMs = MapUtils.getLong(props, "period.ms", null);
		if (periodMs != null) {
			watch.setPeriodMs(periodMs);
		}

		return Collections.singletonList(watch);
	}

    protected void configureSLA(Map<String, String> props, ThresholdSLA sla) {
        sla.getProperties().putAll(props);
    }
}
