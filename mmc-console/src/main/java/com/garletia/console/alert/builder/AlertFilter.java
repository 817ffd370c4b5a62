/*
 * Decides, per raised alert, whether an installed listener should act on it.
 */
package com.garletia.console.alert.builder;

import com.garletia.console.alert.RaisedAlert;

public interface AlertFilter {
	
	boolean processAlert(RaisedAlert raisedAlert);
	
}
