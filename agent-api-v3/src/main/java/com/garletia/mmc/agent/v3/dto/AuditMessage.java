/*
 * A serializable record of one captured message: four property maps, a payload, wall-clock and
 * nanosecond timestamps, and a Type describing where it was captured. Type is the root of the
 * nested types. EndpointType tags inbound or outbound endpoints, and PhasedType adds a BEFORE or
 * AFTER phase. MessageProcessorType extends PhasedType with a name and an internal flag, and
 * ComponentType fixes that name to "Component" and the flag to false.
 */
package com.garletia.mmc.agent.v3.dto;

import java.io.Serializable;
import java.util.Map;

public class AuditMessage
  implements Serializable
{
  private static final long serialVersionUID = 1L;
  private Type type;
  private Map<String, String> inboundProperties;
  private Map<String, String> outboundProperties;
  private Map<String, String> invocationProperties;
  private Map<String, String> sessionProperties;
  /**
   * Typed as Serializable rather than Object, so the payload never blocks serializing the whole
   * record.
   */
  private Serializable payload;
  private long timestamp;
  /**
   * Set independently of timestamp; nothing here relates the two values.
   */
  private long nanoTimestamp;

  public AuditMessage()
  {
  }

  public Map<String, String> getInboundProperties()
  {
    return this.inboundProperties;
  }

  public void setInboundProperties(Map<String, String> inboundProperties) {
    this.inboundProperties = inboundProperties;
  }

  public Map<String, String> getOutboundProperties() {
    return this.outboundProperties;
  }

  public void setOutboundProperties(Map<String, String> outboundProperties) {
    this.outboundProperties = outboundProperties;
  }

  public Map<String, String> getSessionProperties()
  {
    return this.sessionProperties;
  }

  public Map<String, String> getInvocationProperties() {
    return this.invocationProperties;
  }

  public void setInvocationProperties(Map<String, String> invocationProperties) {
    this.invocationProperties = invocationProperties;
  }

  public void setSessionProperties(Map<String, String> sessionProperties) {
    this.sessionProperties = sessionProperties;
  }

  public Type getType() {
    return this.type;
  }

  public void setType(Type type) {
    this.type = type;
  }

  public Serializable getPayload() {
    return this.payload;
  }

  public void setPayload(Serializable payload) {
    this.payload = payload;
  }

  public long getTimestamp() {
    return this.timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public long getNanoTimestamp() {
    return this.nanoTimestamp;
  }

  public void setNanoTimestamp(long nanoTimestamp) {
    this.nanoTimestamp = nanoTimestamp;
  }

  /**
   * AuditMessageHolder looks up component messages by comparing against these two constants.
   */
  public static enum Phase
  {
    BEFORE, AFTER;
  }

  /**
   * Each constant is itself a Type value; enum equality is identity, so a lookup by INBOUND or
   * OUTBOUND matches only that constant.
   */
  public static enum EndpointType
    implements AuditMessage.Type
  {
    INBOUND("Inbound"), OUTBOUND("Outbound");

    private final String name;

    private EndpointType(String name) {
      // The display name gets a suffix, e.g. INBOUND yields "Inbound Endpoint" and OUTBOUND yields
      // "Outbound Endpoint".
      this.name = (name + " Endpoint");
    }

    public String getName() {
      return this.name;
    }
  }

  public static class ComponentType extends AuditMessage.MessageProcessorType
  {
    private static final long serialVersionUID = 1L;

    public ComponentType(AuditMessage.Phase phase)
    {
      // The fixed, non-empty name means the superclass name check never fails for components.
      super("Component", phase, false);
    }
  }

  public static class MessageProcessorType extends AuditMessage.PhasedType
  {
    private static final long serialVersionUID = 1L;
    private String name;
    private boolean internal;

    /**
     * Leaves both name and phase null, bypassing the checks of the other constructor.
     */
    public MessageProcessorType()
    {
    }

    public MessageProcessorType(String name, AuditMessage.Phase phase, boolean internal)
    {
      super(phase);
      // Rejects both null and the empty string; the message says "null name" in either case.
      if ((name == null) || ("".equals(name))) {
        throw new IllegalArgumentException("null name");
      }
      this.name = name;
      this.internal = internal;
    }

    public final String getName()
    {
      return this.name;
    }

    public final boolean isInternal() {
      return this.internal;
    }
  }

  public static abstract class PhasedType
    implements AuditMessage.Type
  {
    private static final long serialVersionUID = 1L;
    private AuditMessage.Phase phase;

    public PhasedType()
    {
    }

    public PhasedType(AuditMessage.Phase phase)
    {
      // A phase is required whenever this constructor is used; only the no-argument constructor
      // leaves it null.
      if (phase == null) {
        throw new IllegalArgumentException("null phase");
      }
      this.phase = phase;
    }

    /**
     * final, so subclasses cannot change the phase that callers filter on.
     */
    public final AuditMessage.Phase getPhase() {
      return this.phase;
    }
  }

  /**
   * Extending Serializable lets every implementation travel inside a serialized AuditMessage.
   */
  public static abstract interface Type
    extends Serializable
  {
    public abstract String getName();
  }
}
