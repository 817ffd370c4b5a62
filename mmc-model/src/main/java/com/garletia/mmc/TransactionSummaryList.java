/*
 * Wraps one list of transaction summaries with paging counts: an optional total from the database,
 * an offset and the number of entries actually in the list.
 */
package com.garletia.mmc;

import java.io.Serializable;
import java.util.List;

public class TransactionSummaryList implements Serializable {

    private static final long serialVersionUID = 735540495385227930L;

    /**
     * Integer rather than int so that null can mean the total was never set; it starts as null.
     */
    private Integer totalDatabaseCount = null;
    private int countOffset = 0;
    private int actualListCount;
    private List<TransactionSummary> transactionSummaries;

    public TransactionSummaryList() {
    }

    /**
     * The list must be non-null, because its size is read at once to set actualListCount.
     */
    public TransactionSummaryList(List<TransactionSummary> transactionSummaries) {
        this.transactionSummaries = transactionSummaries;
        this.actualListCount = transactionSummaries.size();
    }

    public Integer getTotalDatabaseCount() {
        return totalDatabaseCount;
    }

    public void setTotalDatabaseCount(Integer totalDatabaseCount) {
        this.totalDatabaseCount = totalDatabaseCount;
    }

    public int getCountOffset() {
        return countOffset;
    }

    public void setCountOffset(int countOffset) {
        this.countOffset = countOffset;
    }

    public int getActualListCount() {
        return actualListCount;
    }

    public void setActualListCount(int actualListCount) {
        this.actualListCount = actualListCount;
    }

    public List<TransactionSummary> getTransactionSummaries() {
        return transactionSummaries;
    }

    /**
     * Replaces the list without touching actualListCount, so call setActualListCount as well if
     * the two must agree.
     */
    public void setTransactionSummaries(List<TransactionSummary> transactionSummaries) {
        this.transactionSummaries = transactionSummaries;
    }
}
