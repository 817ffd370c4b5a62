/*
 * Turns a STATS alert definition into a single canned.alert.type.stats watch on one named
 * statistic, with the SLA marked fire-once and an optional check period.
 */
package com.garletia.console.alert.canned;

import com.garletia.common.agent.alert.Severity;
import com.garletia.common.agent.alert.WatchInfo;
import com.garletia.common.agent.sla.SLA;
import com.garletia.common.agent.sla.ThresholdSLA;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.Transformer;
import com.garletia.console.client.alert.renderer.AlertDefinitionTypes;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.MapUtils;

public class StatsAlertTransformer implements Transformer<AlertDefinition, SLA> {

	@Override
	public List<WatchInfo<SLA>> transform(AlertDefinition def) {
		
		// Any other definition type is rejected before anything is built.
		if (!AlertDefinitionTypes.STATS.getId().equals(def.getType())) {
			throw new IllegalArgumentException(def.getType().toString());
		}
		
		ThresholdSLA sla = new ThresholdSLA();
		sla.setDescription(def.getDescription());
		sla.setId(def.getName());
		sla.setFireOnce(true);
		
		// The threshold is passed as the raw string from statThreshold with no parsing, unlike the
		// Integer used by the low-memory transformer.
		sla.setThreshold(def.getProperties().get("statThreshold"));
		
		sla.setSeverity(Severity.valueOf(def.getSeverity().toString()));
		// Only statName is copied, so the definition's other properties do not reach the SLA.
		sla.setProperty("statName", def.getProperties().get("statName"));
		
		WatchInfo<SLA> watch = new WatchInfo<SLA>("canned.alert.type.stats");
		watch.setSLA(sla);
		
		// period.ms overrides the watch period only when it is present.
		Long periodMs = MapUtils.getLong(def.getProperties(), "period.ms", null);
		if (periodMs != null) {
			watch.setPeriodMs(periodMs);
		}
		
		return Collections.singletonList(watch);
		
	}

}
