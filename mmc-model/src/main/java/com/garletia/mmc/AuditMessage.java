/*
 * Models one captured audit event: when it happened, what kind of step produced it, its payload as
 * text, and four string-to-string property maps. The kind is any implementation of the nested Type
 * interface. EndpointType covers inbound and outbound endpoints, and MessageProcessorType carries
 * a processor name, a BEFORE or AFTER phase and an internal flag. The class is Serializable and
 * tagged with BeanModelTag so GXT can wrap it as a bean model. AuditMessageHolder and
 * AuditMessagePair read getType().getName() to group and label these events.
 */
package com.garletia.mmc;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;
import java.util.Map;

public class AuditMessage implements Serializable, BeanModelTag
{
    private static final long serialVersionUID = 1L;

    /**
     * getName is the key used to group messages into pairs, so two types that return the same name
     * are treated as the same step.
     */
    public static interface Type
    {
        String getName();
    }

    public enum EndpointType implements Type
    {
        INBOUND("Inbound"),
        OUTBOUND("Outbound");

        private final String name;

        EndpointType(String name)
        {
            // The suffix is added once, here, so INBOUND reports "Inbound Endpoint" and OUTBOUND
            // reports "Outbound Endpoint".
            this.name = name + " Endpoint";
        }

        public String getName()
        {
            return this.name;
        }
    }

    public static abstract class PhasedType implements Type
    {
        private Phase phase;

        /**
         * Leaves phase null; only the one-argument constructor below checks it.
         */
        public PhasedType()
        {
        }

        public PhasedType(Phase phase)
        {
            if (phase == null)
            {
                throw new IllegalArgumentException("null phase");
            }
            this.phase = phase;
        }

        public final Phase getPhase()
        {
            return this.phase;
        }
    }

    public enum Phase
    {
        BEFORE, AFTER
    }

    public static class MessageProcessorType extends PhasedType implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private String name;
        private boolean internal;

        /**
         * Leaves name and phase null and internal false; only the three-argument constructor
         * validates its input.
         */
        public MessageProcessorType()
        {
        }

        public MessageProcessorType(String name, Phase phase, boolean internal)
        {
            super(phase);
            // Both null and the empty string are rejected, each with the same "null name" message.
            if (name == null || "".equals(name))
            {
                throw new IllegalArgumentException("null name");
            }
            this.name = name;
            // AuditMessagePair.isInternal reads this flag; every other Type implementation counts
            // as not internal.
            this.internal = internal;
        }

        public final String getName()
        {
            return this.name;
        }

        public final boolean isInternal()
        {
            return this.internal;
        }
    }

    private long timestamp;
    /**
     * Kept apart from timestamp because AuditMessagePair subtracts the nano values of a pair to
     * get processing time, while AuditMessageHolder sorts pairs by timestamp.
     */
    private long nanoTimestamp;
    private Type type;
    private String payload;
    /**
     * These four maps are stored and returned as given, without copying, and stay null if never
     * set.
     */
    private Map<String, String> inboundProperties;
    private Map<String, String> outboundProperties;
    private Map<String, String> invocationProperties;
    private Map<String, String> sessionProperties;

    public long getTimestamp()
    {
        return this.timestamp;
    }

    public void setTimestamp(long time)
    {
        this.timestamp = time;
    }

    public long getNanoTimestamp()
    {
        return this.nanoTimestamp;
    }

    public void setNanoTimestamp(long time)
    {
        this.nanoTimestamp = time;
    }

    public Type getType()
    {
        return this.type;
    }

    public void setType(Type type)
    {
        this.type = type;
    }

    public String getPayload()
    {
        return this.payload;
    }

    public void setPayload(String payload)
    {
        this.payload = payload;
    }

    public Map<String, String> getInboundProperties()
    {
        return inboundProperties;
    }

    public void setInboundProperties(Map<String, String> inboundProperties)
    {
        this.inboundProperties = inboundProperties;
    }

    public Map<String, String> getOutboundProperties()
    {
        return outboundProperties;
    }

    public void setOutboundProperties(Map<String, String> outboundProperties)
    {
        this.outboundProperties = outboundProperties;
    }

    public Map<String, String> getInvocationProperties()
    {
        return invocationProperties;
    }

    public void setInvocationProperties(Map<String, String> invocationProperties)
    {
        this.invocationProperties = invocationProperties;
    }

    public Map<String, String> getSessionProperties()
    {
        return sessionProperties;
    }

    public void setSessionProperties(Map<String, String> sessionProperties)
    {
        this.sessionProperties = sessionProperties;
    }
}
