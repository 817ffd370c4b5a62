package com.garletia.mmc.tracking.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * A search of tracked transactions: criteria on transactions and on their events, combined by a
 * match type, a page (start position and size, -1 for no limit) and an optional order: pairs of
 * transaction attribute and direction (<code>ASC</code> or <code>DESC</code>).
 */
public class Query {

    private final MatchType matchType;
    private final int startPosition;
    /**
     * Not checked. -1 means no limit, and other negative values pass through unchanged.
     */
    private final int maxResults;
    private final List<Criterion> transactionCriteria;
    private final List<Criterion> eventCriteria;
    /**
     * Not final and not copied. It is set after construction and null means the repository's
     * order. Each pair is a transaction attribute and ASC or DESC.
     */
    private List<ImmutablePair<String, String>> orderBy;

    public Query(final MatchType matchType, final int startPosition, final int maxResults,
                 final List<Criterion> transactionCriteria, final List<Criterion> eventCriteria) {
        if (matchType == null) {
            throw new IllegalArgumentException("null matchType");
        }
        // Only startPosition is range-checked. Pages start at 0.
        if (startPosition < 0) {
            throw new IllegalArgumentException("negative startPosition");
        }
        this.matchType = matchType;
        this.startPosition = startPosition;
        this.maxResults = maxResults;
        // Null becomes an empty list. Otherwise the list is copied, so the caller's later changes
        // do not reach the query. The getters return read-only views.
        this.transactionCriteria = transactionCriteria == null ? Collections.<Criterion> emptyList() : new ArrayList<Criterion>(transactionCriteria);
        this.eventCriteria = eventCriteria == null ? Collections.<Criterion> emptyList() : new ArrayList<Criterion>(eventCriteria);
    }

    public final MatchType getMatchType() {
        return matchType;
    }

    public final int getStartPosition() {
        return startPosition;
    }

    public final int getMaxResults() {
        return maxResults;
    }

    public final List<Criterion> getTransactionCriteria() {
        return Collections.unmodifiableList(transactionCriteria);
    }

    public final List<Criterion> getEventCriteria() {
        return Collections.unmodifiableList(eventCriteria);
    }

    /**
     * @return the order clauses, or <code>null</code> for the repository's order
     */
    public final List<ImmutablePair<String, String>> getOrderBy() {
        return orderBy;
    }

    public final void setOrderBy(final List<ImmutablePair<String, String>> orderBy) {
        this.orderBy = orderBy;
    }

}
