/*
 * Turns a LOG alert definition into a single watch of type canned.alert.type.log whose SLA carries
 * the file expression and the regex.
 */
package com.garletia.console.alert.canned;

import com.garletia.common.agent.alert.Severity;
import com.garletia.common.agent.alert.WatchInfo;
import com.garletia.common.agent.sla.SLA;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.Transformer;
import com.garletia.console.client.alert.renderer.AlertDefinitionTypes;

import java.util.Collections;
import java.util.List;

public class LogAlertTransformer implements Transformer<AlertDefinition, SLA> {

	@Override
	public List<WatchInfo<SLA>> transform(AlertDefinition def) {
		
		// Definitions of any other type are rejected, with the type as the exception message.
		if (!AlertDefinitionTypes.LOG.getId().equals(def.getType())) {
			throw new IllegalArgumentException(def.getType().toString());
		}
		
		SLA sla = new SLA();
		sla.setDescription(def.getDescription());
		sla.setId(def.getName());
		sla.setSeverity(Severity.valueOf(def.getSeverity().toString()));
		// Only these two properties are copied; the definition's other properties do not reach the
		// SLA.
		sla.setProperty("filesExpression", def.getProperties().get("filesExpression"));
		sla.setProperty("regex", def.getProperties().get("regex"));

		// The watch type is a fixed string here, not taken from the definition.
		WatchInfo<SLA> watch = new WatchInfo<SLA>("canned.alert.type.log");
		watch.setSLA(sla);
		
		return Collections.singletonList(watch);
		
	}

}
