/*
 * Lists the four states an audit capture can report.
 */
package com.garletia.mmc.agent.v2.dto;

public enum AuditStatus {
	CAPTURING,
	PAUSED,
	DISABLED,
	FULL
}
