/*
 * Describes a message router with counters, an endpoint list and an inbound flag, stored through
 * plain setters with no validation or derived totals.
 */
package com.garletia.mmc.agent.v2.dto;

import java.io.Serializable;
import java.util.List;

/**
 * <code>RouterInfo</code> contains information about a mule message router
 * 
 * 
 */
public class RouterInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String name;
	/**
	 * The four counters are set independently; nothing here keeps totalRouted plus notRouted equal
	 * to totalRecorded, so callers must supply consistent numbers.
	 */
	private long totalRecorded;
	private long totalRouted;
	private long notRouted;
	private long caughtMessages;
	private List<EndpointInfo> endpoints;
	private boolean inbound;

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public long getTotalRecorded()
	{
		return this.totalRecorded;
	}

	public void setTotalRecorded(long totalProcessed)
	{
		this.totalRecorded = totalProcessed;
	}

	public long getTotalRouted()
	{
		return this.totalRouted;
	}

	public void setTotalRouted(long totalRouted)
	{
		this.totalRouted = totalRouted;
	}

	public long getNotRouted()
	{
		return this.notRouted;
	}

	public void setNotRouted(long notRouted)
	{
		this.notRouted = notRouted;
	}

	public long getCaughtMessages()
	{
		return this.caughtMessages;
	}

	public void setCaughtMessages(long caughtMessages)
	{
		this.caughtMessages = caughtMessages;
	}

	public List<EndpointInfo> getEndpoints()
	{
		return this.endpoints;
	}

	/**
	 * Keeps the caller's list reference as is, so later changes to that list show through
	 * getEndpoints; null is accepted.
	 */
	public void setEndpoints(List<EndpointInfo> endpoints)
	{
		this.endpoints = endpoints;
	}

	public boolean isInbound() {
		return inbound;
	}

	public void setInbound(boolean inbound) {
		this.inbound = inbound;
	}
}
