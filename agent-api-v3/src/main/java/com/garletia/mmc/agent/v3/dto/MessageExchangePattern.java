/*
 * Two exchange styles: one-way, or a request expecting a response.
 */
package com.garletia.mmc.agent.v3.dto;

public enum MessageExchangePattern
{
  ONE_WAY, REQUEST_RESPONSE;
}
