/*
 * Converts a Mule message into an AuditMessage. It copies each property scope into its own string
 * map, stamps both wall-clock and nano time, and turns the payload into a Serializable through the
 * first matching PayloadSerializer in list order. The constructor requires a serializer declared
 * for Object, so every non-null payload finds a match.
 */
package com.garletia.mmc.agent.audit;

import com.garletia.mmc.agent.audit.transformer.PayloadSerializer;
import com.garletia.mmc.agent.v3.dto.AuditMessage;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.transport.PropertyScope;

public class AuditMessageTransformer {

	private final List<PayloadSerializer> serializers;

	public AuditMessageTransformer(final List<PayloadSerializer> serializers) {
		if (serializers.isEmpty()) {
			throw new IllegalArgumentException("serializers must not be empty");
		}

		boolean defaultProvided = false;
		for (final PayloadSerializer<?> serializer : serializers) {
			// Uses equals, not isAssignableFrom, so the serializer must be declared for exactly
			// Object.
			if (Object.class.equals(serializer.getApplicableType())) {
				defaultProvided = true;
				break;
			}
		}

		if (!defaultProvided) {
			throw new IllegalArgumentException("A " + PayloadSerializer.class.getSimpleName() + " accepting " + Object.class.getSimpleName() + " must be provided");
		}

		this.serializers = serializers;
	}

	public AuditMessage toAuditMessage(final MuleEvent event) {
		// A null event yields null, which callers must handle.
		if (event == null) {
			return null;
		}
		return toAuditMessage(event.getMessage());
	}

	public AuditMessage toAuditMessage(final MuleMessage message) {
		final AuditMessage auditMessage = new AuditMessage();

		auditMessage.setInvocationProperties(getHeaders(message, PropertyScope.INVOCATION));
		auditMessage.setInboundProperties(getHeaders(message, PropertyScope.INBOUND));
		auditMessage.setOutboundProperties(getHeaders(message, PropertyScope.OUTBOUND));
		auditMessage.setSessionProperties(getHeaders(message, PropertyScope.SESSION));

		auditMessage.setTimestamp(System.currentTimeMillis());
		// The nano value is what the listener subtracts to get processing time; the millisecond
		// value serves as the summary timestamp.
		auditMessage.setNanoTimestamp(System.nanoTime());

		auditMessage.setPayload(toSerializablePayload(message.getPayload(), message.getEncoding()));

		return auditMessage;
	}

	protected <T> Serializable toSerializablePayload(final Object payload, final String encoding) {
		// Serializers are tried in list order and the first whose type accepts the payload wins.
		// An Object serializer placed before a more specific one therefore shadows it.
		for (final PayloadSerializer<?> serializer : serializers) {
			final Class<T> applicableType = (Class<T>) serializer.getApplicableType();

			if (applicableType.isInstance(payload)) {
				// WARNING: unsafe cast !!!!
				return ((PayloadSerializer<T>) serializer).serialize(applicableType.cast(payload), encoding);
			}
		}

		// Reached for a null payload, since isInstance(null) is false for every type.
		throw new IllegalArgumentException("Cannot find a " + PayloadSerializer.class.getSimpleName() + " for <" + payload + ">");
	}

	protected final Map<String, String> getHeaders(final MuleMessage message, final PropertyScope scope) {
		final Set<String> propertyNames = message.getPropertyNames(scope);
		final Map<String, String> properties = new HashMap<String, String>();

		for (final String name : propertyNames) {
			final Object value = message.getProperty(name, scope);
			// Properties with null values are left out; all others are stored as their toString
			// form.
			if (value != null) {
				properties.put(name, value.toString());
			}
		}

		return properties;
	}
}
