/*
 * Adds a name, a message source and an ordered list of message processors on top of FlowInfo.
 */
package com.garletia.mmc.agent.v3.dto;

import java.util.Collections;
import java.util.List;

public class BaseFlowInfo extends FlowInfo
{
  private static final long serialVersionUID = 1L;
  private String name;
  private MessageSourceInfo messageSource;
  /**
   * Starts as an immutable empty list, so the getter avoids null by default; adding to it directly
   * throws UnsupportedOperationException, so replace it through the setter.
   */
  private List<MessageProcessorInfo> messageProcessors = Collections.emptyList();

  public String getName()
  {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public MessageSourceInfo getMessageSource() {
    return this.messageSource;
  }

  public void setMessageSource(MessageSourceInfo messageSource) {
    this.messageSource = messageSource;
  }

  public List<MessageProcessorInfo> getMessageProcessors() {
    return this.messageProcessors;
  }

  public void setMessageProcessors(List<MessageProcessorInfo> messageProcessors) {
    this.messageProcessors = messageProcessors;
  }
}
