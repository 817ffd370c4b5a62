/*
 * Bundles one snapshot of audit data: a receive timestamp, a list of message pair summaries and a
 * capture status. Values are set only through the full constructor; the no-argument constructor
 * leaves zero and nulls.
 */
package com.garletia.mmc.agent.v2.dto;

import java.io.Serializable;
import java.util.List;

public class AuditMessages implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private long lastReceivedDate;
	private List<ServiceAuditMessagePairSummary> messageSummaries;
	private AuditStatus status;
	
	public AuditMessages() {
	}
	
	public AuditMessages(long lastReceivedDate, List<ServiceAuditMessagePairSummary> messageSummaries, AuditStatus status) {
		this.lastReceivedDate = lastReceivedDate;
		this.messageSummaries = messageSummaries;
		this.status = status;
	}

	public long getLastReceivedDate() {
		return lastReceivedDate;
	}
	
	public List<ServiceAuditMessagePairSummary> getMessageSummaries() {
		return messageSummaries;
	}

	public AuditStatus getStatus() {
		return status;
	}
	
}
