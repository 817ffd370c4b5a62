/*
 * Serializable holder for four JFreeChart table datasets, covering events, processing time, fatal
 * errors and execution errors. Within each dataset, the XY series share their X values.
 */
package com.garletia.mmc.agent.v3.dto;

import java.io.Serializable;

import org.jfree.data.xy.DefaultTableXYDataset;

public class FlowStatistics
  implements Serializable
{
  /**
   * No serialVersionUID is declared, so the runtime computes one from the class shape, and any
   * change to the fields changes it.
   */
  private DefaultTableXYDataset events;
  private DefaultTableXYDataset processingTime;
  private DefaultTableXYDataset fatalErrors;
  private DefaultTableXYDataset executionErrors;

  public DefaultTableXYDataset getEvents()
  {
    return this.events;
  }

  public void setEvents(DefaultTableXYDataset events) {
    this.events = events;
  }

  public DefaultTableXYDataset getProcessingTime() {
    return this.processingTime;
  }

  public void setProcessingTime(DefaultTableXYDataset processingTime) {
    this.processingTime = processingTime;
  }

  public DefaultTableXYDataset getFatalErrors() {
    return this.fatalErrors;
  }

  public void setFatalErrors(DefaultTableXYDataset fatalErrors) {
    this.fatalErrors = fatalErrors;
  }

  public DefaultTableXYDataset getExecutionErrors() {
    return this.executionErrors;
  }

  public void setExecutionErrors(DefaultTableXYDataset executionErrors) {
    this.executionErrors = executionErrors;
  }
}
