/*
 * Converts alert info reported by an agent, identified by agentId, into a raised alert.
 */
package com.garletia.console.alert;

import com.garletia.common.agent.alert.AlertInfo;

public interface AlertInfoTransformer<IN extends AlertInfo, OUT extends RaisedAlert> {
    OUT transform(String agentId, IN info);
}
