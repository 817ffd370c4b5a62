package com.garletia.mmc.agent.v3.tracking.transaction;

import com.garletia.mmc.agent.v3.tracking.event.Event;

import java.util.List;

/**
 * <p>
 * A {@link GroupingStrategy} groups together related {@link Event}s.
 * </p>
 * 
 */
public interface GroupingStrategy {

    /**
     * <p>
     * Group the given {@link List} of {@link Event}s according to the strategy.
     * </p>
     * 
     * @param events
     *        the {@link List} of {@link Event}s to group
     * @return the total or partial {@link List} of {@link Transaction}s that could be created from the
     *         grouping of the {@link List} of {@link Event}s; an empty {@link List} if no {@link Transaction}
     *         could be created; should never be {@code null}
     */
    List<Transaction> group(final String applicationName, final List<Event> events);

}
