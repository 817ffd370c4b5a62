/*
 * Captures one snapshot of a message at one point in a service: the point's type, four property
 * maps, a serializable payload and two timestamps. The accessors store and return references
 * without copying, so later changes to a map that was passed in show through this object. toString
 * reports only the type and the timestamp, which keeps the payload and the properties out of log
 * lines.
 */
package com.garletia.mmc.agent.v2.dto;

import java.io.Serializable;
import java.util.Map;

/**
 * A message captured while auditing a service, at one of the points named by its
 * {@link Type}: on the inbound endpoint, before or after the component, or on an
 * outbound endpoint.
 */
public class ServiceAuditMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Where in the service the message was captured.
	 */
	public static enum Type {
		INBOUND_ENDPOINT, BEFORE_COMPONENT, AFTER_COMPONENT, OUTBOUND_ENDPOINT
	}

	private Type type;
	/**
	 * Declared as Map, which is not itself Serializable, so the message serializes only if the map
	 * instance passed in does.
	 */
	private Map<String, String> inboundProperties;
	private Map<String, String> outboundProperties;
	private Map<String, String> invocationProperties;
	private Map<String, String> sessionProperties;
	/**
	 * Typed Serializable so that any payload set here can travel with the rest of the message.
	 */
	private Serializable payload;
	private long timestamp;
	private long nanoTimestamp;

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public Map<String, String> getInboundProperties() {
		return inboundProperties;
	}

	public void setInboundProperties(Map<String, String> inboundProperties) {
		this.inboundProperties = inboundProperties;
	}

	public Map<String, String> getOutboundProperties() {
		return outboundProperties;
	}

	public void setOutboundProperties(Map<String, String> outboundProperties) {
		this.outboundProperties = outboundProperties;
	}

	public Map<String, String> getInvocationProperties() {
		return invocationProperties;
	}

	public void setInvocationProperties(Map<String, String> invocationProperties) {
		this.invocationProperties = invocationProperties;
	}

	public Map<String, String> getSessionProperties() {
		return sessionProperties;
	}

	public void setSessionProperties(Map<String, String> sessionProperties) {
		this.sessionProperties = sessionProperties;
	}

	public Serializable getPayload() {
		return payload;
	}

	public void setPayload(Serializable payload) {
		this.payload = payload;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getNanoTimestamp() {
		return nanoTimestamp;
	}

	public void setNanoTimestamp(long nanoTimestamp) {
		this.nanoTimestamp = nanoTimestamp;
	}

	@Override
	public String toString() {
		// Example: a message of type INBOUND_ENDPOINT with timestamp 42 prints
		// ServiceAuditMessage[type=INBOUND_ENDPOINT, timestamp=42]; a message with no type prints
		// type=null.
		return new StringBuilder("ServiceAuditMessage[type=").append(type).append(", timestamp=").append(timestamp)
				.append("]").toString();
	}
}
