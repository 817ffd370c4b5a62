/*
 * The four severity levels that an alert or an SLA can carry.
 */
package com.garletia.common.agent.alert;

public enum Severity {
    INFORMATION,
    WARNING,
    CRITICAL,
    FATAL
}
