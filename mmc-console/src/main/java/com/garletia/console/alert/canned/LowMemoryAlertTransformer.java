/*
 * Turns a low-memory alert definition into a single canned.alert.type.lowMemory watch. Its
 * threshold is a usage percentage for a named memory pool. The definition type is not checked.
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

public class LowMemoryAlertTransformer implements Transformer<AlertDefinition, ThresholdSLA> {

	@Override
	public List<WatchInfo<ThresholdSLA>> transform(AlertDefinition def) {
		
		Map<String, String> props = def.getProperties();
		
		ThresholdSLA sla = new ThresholdSLA();
		sla.setDescription(def.getDescription());
		sla.setId(def.getName());
		sla.setSeverity(Severity.valueOf(def.getSeverity().toString()));
		
		// A missing usage.ratio.percent yields a null threshold rather than an error. A value such
		// as "85" becomes the Integer 85.
		Integer threshold = MapUtils.getInteger(props, "usage.ratio.percent", null);
		sla.setThreshold(threshold);
		// The pool name is the only definition property copied into the SLA.
		sla.setProperty("memory.pool", MapUtils.getString(props, "memory.pool"));
		
		WatchInfo<ThresholdSLA> watch = new WatchInfo<ThresholdSLA>("canned.alert.type.lowMemory");
		watch.setSLA(sla);
		
		return Collections.singletonList(watch);
		
	}

}
