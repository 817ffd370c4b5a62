/*
 * Converts a threshold alert from an agent into a RaisedAlert. It records the observed value, the
 * configured threshold, a trigger count and the event type, all as string properties.
 */
package com.garletia.console.alert.canned;

import com.garletia.common.agent.alert.AlertInfo;
import com.garletia.common.agent.alert.ThresholdAlertInfo;
import com.garletia.common.agent.sla.ThresholdEventType;
import com.garletia.common.agent.sla.ThresholdSLA;
import com.garletia.common.agent.sla.ThresholdValues;
import com.garletia.console.alert.RaisedAlert;

public class ThresholdAlertInfoTransformer extends AbstractAlertInfoTransformer {

	@Override
	public RaisedAlert transform(String serverId, AlertInfo alertInfo) {
		if (!(alertInfo instanceof ThresholdAlertInfo)) {
			throw new IllegalArgumentException(String.format("<%s> is not an instance of ThresholdAlertInfo", alertInfo));
		}
		
		ThresholdAlertInfo thresholdAlertInfo = (ThresholdAlertInfo) alertInfo;
		
		RaisedAlert raisedAlert = super.transform(serverId, alertInfo);
		
		ThresholdValues thresholdValues = thresholdAlertInfo.getThresholdValues();
		
		raisedAlert.setProperty("threshold.actual.value", "" + thresholdValues.getCurrentValue());
		// Assumes the alert's SLA is a ThresholdSLA; string concatenation turns a null value into
		// "null".
		raisedAlert.setProperty("threshold.value", "" + ((ThresholdSLA) alertInfo.getSla()).getThreshold());
		
		// A cleared event reports how many times the value cleared, and every other event type
		// reports the high-breach count. For example, a cleared event with a cleared count of 3
		// stores "3".
		if (thresholdAlertInfo.getType() == ThresholdEventType.SLA_CLEARED_GENERIC) {
			raisedAlert.setProperty("threshold.times.triggered", "" + thresholdValues.getClearedCount());
		}
		else {
			raisedAlert.setProperty("threshold.times.triggered", "" + thresholdValues.getBreachedHighCount());
		}
		
		raisedAlert.setProperty("threshold.event.type", thresholdAlertInfo.getType().toString());

		return raisedAlert;
	}

}
