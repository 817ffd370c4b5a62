/*
 * Final, stateless serializable class whose instances carry no data.
 */
package com.garletia.mmc.agent.v3.dto;

import java.io.Serializable;

public final class NullPayload
  implements Serializable
{
  private static final long serialVersionUID = 1L;
}
