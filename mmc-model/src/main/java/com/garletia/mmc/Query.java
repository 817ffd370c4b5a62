/*
 * Serializable search request carrying a match type, a paging window of start position and maximum
 * result count, and separate criterion lists for transactions and events.
 */
package com.garletia.mmc;

import java.io.Serializable;
import java.util.List;

public class Query implements Serializable {

	private static final long serialVersionUID = 1L;
	private String matchType;
    private int startPosition;
    private int maxResults;
    private List<Criterion> transactionCriteria;
    private List<Criterion> eventCriteria;
	
	public Query() {}
	
	public Query(String matchType, int startPosition, int maxResults,
			List<Criterion> transactionCriteria, List<Criterion> eventCriteria) {
		
		this.startPosition = startPosition;
		this.matchType = matchType;
		this.maxResults = maxResults;
		this.transactionCriteria = transactionCriteria;
		this.eventCriteria = eventCriteria;
	}

	public int getStartPosition() { return startPosition; }
	public String getMatchType() { return matchType; }
	public int getMaxResults() { return maxResults; }
	public List<Criterion> getTransactionCriteria() { return transactionCriteria; }
	public List<Criterion> getEventCriteria() { return eventCriteria; }

	/**
	 * Only the paging window has setters, so the match type and both criterion lists are fixed
	 * once built; the lists kept are the very references passed in.
	 */
	public void setStartPosition(int startPosition) {
		this.startPosition = startPosition;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}
}
