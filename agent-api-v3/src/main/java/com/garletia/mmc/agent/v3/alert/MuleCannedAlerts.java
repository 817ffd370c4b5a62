/*
 * Holds four string keys naming predefined alert types, kept as shared constants so every user
 * refers to the identical identifier text.
 */
package com.garletia.mmc.agent.v3.alert;

public class MuleCannedAlerts
{
  public static final String CANNED_ALERT_EXCEPTION = "canned.alert.type.exception";
  public static final String CANNED_ALERT_CUSTOM = "canned.alert.type.custom";
  public static final String CANNED_ALERT_THREAD_POOL = "canned.alert.type.threadPool";
  public static final String CANNED_ALERT_EXCEPTION_SUBSCRIPTION = "canned.alert.type.exception.subscription";
}
