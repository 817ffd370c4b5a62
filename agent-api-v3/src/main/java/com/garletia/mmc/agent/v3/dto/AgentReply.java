/*
 * Base type for serializable replies, carrying a status and an optional description; the nested
 * enum pairs each status with a numeric code and maps codes back.
 */
package com.garletia.mmc.agent.v3.dto;

import com.garletia.mmc.agent.v3.exception.AgentException;

import java.io.Serializable;

public abstract class AgentReply
  implements Serializable
{
  /**
   * Starts as OK, so a subclass that never sets it reports success.
   */
  private STATUS_ENUM status = STATUS_ENUM.OK;

  private String description;

  public STATUS_ENUM getStatus()
  {
    return this.status;
  }

  public void setStatus(STATUS_ENUM status) {
    this.status = status;
  }

  public String getDescription() {
    return this.description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public static enum STATUS_ENUM
    implements Serializable
  {
    OK(0), ERROR(-1);

    private static final long serialVersionUID = 1L;
    int code;

    private STATUS_ENUM(int ccode)
    {
      this.code = ccode;
    }

    /**
     * Reverse lookup from a numeric code: 0 gives OK, -1 gives ERROR, and any other value raises
     * AgentException naming the code. It is an instance method, so it needs an existing constant
     * to call on.
     */
    STATUS_ENUM forCode(int code)
      throws AgentException
    {
      switch (code) {
      case 0:
        return OK;
      case -1:
        return ERROR;
      }
      throw new AgentException(String.format("Unknown AgentReply status code %d", new Object[] { Integer.valueOf(code) }));
    }
  }
}
