/*
 * Serializable holder that pairs a thread name with its stack elements; both start non-null, as an
 * empty string and an empty list.
 */
package com.garletia.common.agent.thread;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ThreadStackResult implements Serializable {

  private static final long serialVersionUID = 1L;

  private List<ThreadStackElement> threadStack = new ArrayList<>();

  private String threadName = "";

  public String getThreadName() {
    return threadName;
  }

  public void setThreadName(String threadName) {
    this.threadName = threadName;
  }

  public List<ThreadStackElement> getThreadStack() {
    return threadStack;
  }

  /**
   * An empty list is ignored, so the stored list keeps its previous value instead of being
   * replaced.
   */
  public void setThreadStack(List<ThreadStackElement> threadStack) {
    if (!threadStack.isEmpty()) {
      this.threadStack = threadStack;
    }
  }

}
