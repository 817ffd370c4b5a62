/*
 * Extends Watch with a millisecond period and a value-check method.
 */
package com.garletia.common.agent.watch;

import com.garletia.common.agent.sla.SLA;

public interface PeriodicWatch<T extends SLA> extends Watch<T> {

	long getPeriodMs();

	void checkValue();

}
