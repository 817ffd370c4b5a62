/*
 * Declares creating a Watch for one SLA type from watch info.
 */
package com.garletia.common.agent.watch;

import com.garletia.common.agent.alert.WatchInfo;
import com.garletia.common.agent.sla.SLA;

public interface WatchBuilder<T extends SLA> {

	Watch<T> newWatch(WatchInfo<T> watchInfo);

}
