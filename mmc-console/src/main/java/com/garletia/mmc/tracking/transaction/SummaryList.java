package com.garletia.mmc.tracking.transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of transaction summaries, with where the page starts and how many match in all.
 */
public class SummaryList {

    private final List<Summary> summaries;
    /**
     * Both counts are 0 until their setters are called.
     */
    private int countOffset;
    private int totalDatabaseCount;

    public SummaryList(final List<Summary> summaries) {
        // Copied, so later changes to the argument do not affect this page. getSummaries returns
        // this copy itself, not a view.
        this.summaries = new ArrayList<Summary>(summaries);
    }

    /**
     * @return the summaries of this page (a list the caller may sort)
     */
    public final List<Summary> getSummaries() {
        return summaries;
    }

    public final int getCountOffset() {
        return countOffset;
    }

    public final void setCountOffset(final int countOffset) {
        this.countOffset = countOffset;
    }

    public final int getTotalDatabaseCount() {
        return totalDatabaseCount;
    }

    public final void setTotalDatabaseCount(final int totalDatabaseCount) {
        this.totalDatabaseCount = totalDatabaseCount;
    }

}
