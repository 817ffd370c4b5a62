/*
 * Summarizes one audited message pair: its id, input and output payload summaries, a timestamp and
 * a processing time. All fields are set through setters with no checks.
 */
package com.garletia.mmc.agent.v2.dto;

import java.io.Serializable;

public class ServiceAuditMessagePairSummary implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	/**
	 * Typed as Serializable so any serializable summary object fits, and null is accepted.
	 */
	private Serializable inPayloadSummary;
	private Serializable outPayloadSummary;
	private long timestamp;
	/**
	 * Set independently of timestamp; no field here is computed from another.
	 */
	private long nanoProcessingTime;
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public Serializable getInPayloadSummary() {
		return inPayloadSummary;
	}
	
	public void setInPayloadSummary(Serializable inPayloadSummary) {
		this.inPayloadSummary = inPayloadSummary;
	}
	
	public Serializable getOutPayloadSummary() {
		return outPayloadSummary;
	}
	
	public void setOutPayloadSummary(Serializable outPayloadSummary) {
		this.outPayloadSummary = outPayloadSummary;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public long getNanoProcessingTime() {
		return nanoProcessingTime;
	}
	
	public void setNanoProcessingTime(long nanoProcessingTime) {
		this.nanoProcessingTime = nanoProcessingTime;
	}

}
