/*
 * Declares an SLA-typed watch with an initialise/dispose lifecycle, a name, an alert handler, and
 * a settable SLA and alert type.
 */
package com.garletia.common.agent.watch;

import com.garletia.common.agent.sla.AlertHandler;
import com.garletia.common.agent.sla.SLA;

public interface Watch<T extends SLA> {

	void initialise() throws Exception;

	void dispose();

	String getName();

	void setAlertHandler(AlertHandler alertHandler);

	T getSLA();

	void setSLA(T sla);

	String getAlertType();

	void setAlertType(String type);

}
