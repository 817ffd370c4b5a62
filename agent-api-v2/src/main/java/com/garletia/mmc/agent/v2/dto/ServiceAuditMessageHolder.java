/*
 * Groups the audit messages sharing one id into slots by type: inbound, before-component,
 * after-component, and a list for outbound. The constructor fills the id and inbound slot,
 * addMessage places later messages, and hasAfterMessage reports whether the after-component
 * message has arrived.
 */
package com.garletia.mmc.agent.v2.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates a container for ServiceAuditMessages that have the same serviceId.
 * 
 */
public class ServiceAuditMessageHolder implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private ServiceAuditMessage inEndpointMessage;
	private ServiceAuditMessage beforeComponentMessage;
	private ServiceAuditMessage afterComponentMessage;
	/**
	 * Stays null until the first outbound message is added, so callers of getOutEndpointMessages
	 * must handle null.
	 */
	private List<ServiceAuditMessage> outEndpointMessages;
	/**
	 * Never touched by addMessage; it changes only through setLastModified.
	 */
	private long lastModified;
	
	public ServiceAuditMessageHolder(String id, ServiceAuditMessage inEndpointMessage) {
		this.id = id;
		this.inEndpointMessage = inEndpointMessage;
	}
	
	public String getId() {
		return id;
	}
	
	public ServiceAuditMessage getAfterComponentMessage() {
		return afterComponentMessage;
	}
	
	public ServiceAuditMessage getInEndpointMessage() {
		return inEndpointMessage;
	}
	
	public ServiceAuditMessage getBeforeComponentMessage() {
		return beforeComponentMessage;
	}
	
	public List<ServiceAuditMessage> getOutEndpointMessages() {
		return outEndpointMessages;
	}

	/**
	 * Single slots are overwritten by a later message of the same type, while outbound messages
	 * append in arrival order; any other type ends in IllegalArgumentException.
	 */
	public void addMessage(ServiceAuditMessage message) {
		if(message.getType().equals(ServiceAuditMessage.Type.INBOUND_ENDPOINT)) {
			inEndpointMessage = message;
		} else if(message.getType().equals(ServiceAuditMessage.Type.OUTBOUND_ENDPOINT)) {
			if(outEndpointMessages == null) {
				outEndpointMessages = new ArrayList<ServiceAuditMessage>();
			}
			outEndpointMessages.add(message);
		} else if(message.getType().equals(ServiceAuditMessage.Type.BEFORE_COMPONENT)) {
			beforeComponentMessage = message;
		} else if(message.getType().equals(ServiceAuditMessage.Type.AFTER_COMPONENT)) {
			afterComponentMessage = message;
		} else {
			throw new IllegalArgumentException("Expected an audit message with a non null type. " + message);
		}
	}

	public boolean hasAfterMessage() {
		return afterComponentMessage != null;
	}

	public long getLastModified() {
		return lastModified;
	}
	
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

}
