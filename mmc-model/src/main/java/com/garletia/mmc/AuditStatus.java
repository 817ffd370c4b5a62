/*
 * Lists the five states in which an audit capture can be reported.
 */
package com.garletia.mmc;

public enum AuditStatus
{
    CAPTURING, PAUSED, DISABLED, FULL, TIME_ELAPSED;
}
