/*
 * Adds a single outbound endpoint, an exchange pattern and a transacted flag on top of
 * BaseFlowInfo's name, source and processors.
 */
package com.garletia.mmc.agent.v3.dto;

public class BridgeInfo extends BaseFlowInfo
{
  private static final long serialVersionUID = 1L;
  private EndpointInfo outboundEndpoint;
  private MessageExchangePattern messageExchangePattern;
  /**
   * Defaults to false when never set.
   */
  private boolean transacted;

  public EndpointInfo getOutboundEndpoint()
  {
    return this.outboundEndpoint;
  }

  public void setOutboundEndpoint(EndpointInfo outboundEndpoint) {
    this.outboundEndpoint = outboundEndpoint;
  }

  public MessageExchangePattern getMessageExchangePattern() {
    return this.messageExchangePattern;
  }

  public void setMessageExchangePattern(MessageExchangePattern exchangePattern) {
    this.messageExchangePattern = exchangePattern;
  }

  public boolean isTransacted() {
    return this.transacted;
  }

  public void setTransacted(boolean transacted) {
    this.transacted = transacted;
  }
}
