/*
 * Converts a log alert from an agent into a RaisedAlert of the LOG type, adding the log file and
 * the matching line as properties.
 */
package com.garletia.console.alert.canned;

import com.garletia.common.agent.alert.AlertInfo;
import com.garletia.common.agent.alert.LogAlertInfo;
import com.garletia.console.alert.RaisedAlert;
import com.garletia.console.client.alert.renderer.AlertDefinitionTypes;

public class LogAlertInfoTransformer extends AbstractAlertInfoTransformer {

	@Override
	public RaisedAlert transform(String serverId, AlertInfo alertInfo) {
		// Any other AlertInfo subtype is rejected before the superclass runs.
		if (!(alertInfo instanceof LogAlertInfo)) {
			throw new IllegalArgumentException(String.format("<%s> is not an instance of ExceptionAlertInfo", alertInfo));
		}
		
		LogAlertInfo exceptionAlertInfo = (LogAlertInfo) alertInfo;	
		RaisedAlert raisedAlert = super.transform(serverId, alertInfo);
		raisedAlert.setType(AlertDefinitionTypes.LOG.getId());
		raisedAlert.setProperty("log.file", exceptionAlertInfo.getLogFile());
		raisedAlert.setProperty("log.line", exceptionAlertInfo.getLogLine());
		// Replaces the SLA description set by the superclass, so the alert shows the log line
		// itself.
		raisedAlert.setDescription(exceptionAlertInfo.getLogLine());
		return raisedAlert;
	}

}
