/*
 * Serializable pairing of a scope name with a log level, both plain unvalidated strings;
 * GetAllLogLevelsReply keys its map on the scope.
 */
package com.garletia.mmc.agent.v3.dto;

import java.io.Serializable;

public class LogLevelAssignment
  implements Serializable
{
  private static final long serialVersionUID = 1L;
  private String scope;
  private String logLevel;

  public String getScope()
  {
    return this.scope;
  }

  public void setScope(String scope) {
    this.scope = scope;
  }

  public String getLogLevel() {
    return this.logLevel;
  }

  public void setLogLevel(String logLevel) {
    this.logLevel = logLevel;
  }
}
