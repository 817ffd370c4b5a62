/*
 * Copies the fields that every alert kind shares from an agent AlertInfo and its SLA into a new
 * RaisedAlert tagged with the server ID. Subclasses add type-specific properties on top.
 */
package com.garletia.console.alert.canned;

import com.garletia.common.agent.alert.AlertInfo;
import com.garletia.console.alert.AlertInfoTransformer;
import com.garletia.console.alert.AlertSeverity;
import com.garletia.console.alert.RaisedAlert;

public class AbstractAlertInfoTransformer implements AlertInfoTransformer<AlertInfo, RaisedAlert> {

	@Override
	public RaisedAlert transform(String serverId, AlertInfo alertInfo) {
		RaisedAlert raisedAlert = new RaisedAlert();
		raisedAlert.setServerId(serverId);
		raisedAlert.setTimestamp(alertInfo.getTimestamp());
		raisedAlert.setDescription(alertInfo.getSla().getDescription());
		raisedAlert.setName(alertInfo.getSla().getId());
		raisedAlert.setSource(alertInfo.getSource());
		// Severity is mapped by enum constant name, so a name that AlertSeverity lacks throws
		// IllegalArgumentException.
		raisedAlert.setSeverity(AlertSeverity.valueOf(alertInfo.getSla().getSeverity().toString()));
		return raisedAlert;
	}

}
