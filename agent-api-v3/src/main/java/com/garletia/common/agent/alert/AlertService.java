/*
 * Declares what an alert store must offer: collecting AlertInfo entries, reading them with or
 * without emptying the store, and reporting whether an alert is raised.
 */
package com.garletia.common.agent.alert;

import java.util.List;

public abstract interface AlertService
{

  public abstract boolean isAlertRaised()
    throws Exception;

  public abstract void addAlert(AlertInfo alertInfo);

  public abstract void clearAlerts();

  public abstract List<AlertInfo> getAndClear();

  public abstract List<AlertInfo> getAlerts();
}
