package com.garletia.mmc.agent.v2.dto;

import java.io.Serializable;

/**
 * This class represents a mule stream object inside a ServiceAuditMessage.
 */
public final class StreamPayload implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Only the stream's class name is kept, never its content.
	 */
	private String streamClassName;
	
	public StreamPayload(String streamClassName) {
		this.streamClassName = streamClassName;
	}
	
	public String getStreamClassName() {
		return streamClassName;
	}
}
