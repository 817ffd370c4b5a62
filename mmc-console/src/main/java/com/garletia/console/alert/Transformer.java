/*
 * Converts an input of any type into a list of watch infos typed by an SLA subtype.
 */
package com.garletia.console.alert;

import com.garletia.common.agent.alert.WatchInfo;
import com.garletia.common.agent.sla.SLA;

import java.util.List;

public interface Transformer<IN, OUT extends SLA> {
	
	public List<WatchInfo<OUT>> transform(IN input);

}
