/*
 * String keys for the built-in alert kinds, given as the alert type to AlertInfo and its
 * subclasses.
 */
package com.garletia.common.agent.alert;

public class CannedAlerts {

    public static final String CANNED_ALERT_LOG = "canned.alert.type.log";

    public static final String CANNED_ALERT_STATS = "canned.alert.type.stats";

    public static final String CANNED_ALERT_LOW_MEMORY = "canned.alert.type.lowMemory";

    public static final String CANNED_ALERT_LOW_MEMORY_MEMORY_POOL = "memory.pool";

    public static final String CANNED_ALERT_JMX_ATTRIBUTE = "JMX_ATTRIBUTE";
}
