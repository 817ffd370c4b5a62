/*
 * Empty serializable base type that request objects extend.
 */
package com.garletia.mmc.agent.v3.dto;

import java.io.Serializable;

public abstract class AgentRequest
  implements Serializable
{
}
