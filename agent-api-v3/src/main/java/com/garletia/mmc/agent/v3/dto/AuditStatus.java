/*
 * The four states that audit capture can report, including paused and full.
 */
package com.garletia.mmc.agent.v3.dto;

public enum AuditStatus
{
  CAPTURING, PAUSED, DISABLED, FULL;
}
