/*
 * Reply listing the log level assigned to each scope within one application. getMappedLevels turns
 * that list into a map sorted by scope.
 */
package com.garletia.mmc.agent.v3.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GetAllLogLevelsReply extends AgentReply
  implements Serializable
{
  private static final long serialVersionUID = 1L;
  private String applicationName;
  /**
   * Starts empty and mutable, so callers may append to the returned list directly.
   */
  private List<LogLevelAssignment> logLevelAssignments = new ArrayList();

  public String getApplicationName() {
    return this.applicationName;
  }

  public void setApplicationName(String applicationName) {
    this.applicationName = applicationName;
  }

  public List<LogLevelAssignment> getLogLevelAssignments() {
    return this.logLevelAssignments;
  }

  public void setLogLevelAssignments(List<LogLevelAssignment> logLevelAssignments) {
    this.logLevelAssignments = logLevelAssignments;
  }

  public Map<String, String> getMappedLevels() {
    Map result = new TreeMap();
    for (LogLevelAssignment assignment : this.logLevelAssignments) {
      // Builds a fresh map on each call. A repeated scope keeps the last level in list order, e.g.
      // a at DEBUG followed by a at INFO maps a to INFO. A null scope makes TreeMap.put throw
      // NullPointerException.
      result.put(assignment.getScope(), assignment.getLogLevel());
    }
    return result;
  }
}
